/*
 * Admin endpoints that read and save the node's audit log settings and save activity monitoring
 * settings through LambdaContext. Saving parses the JSON body, persists it, and then applies it to
 * the running process. The audit trail is reconfigured with the new settings. Activity sending is
 * rescheduled only when LambdaContext's save returns true. Each handler checks admin rights before
 * reading the body or config.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServicesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ServerSettingsAdminController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;
    @Autowired
    private ServicesService servicesService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private ActivityMonitoringService activityMonitoringService;

    static class ProtoService {
        String serviceId;
    }

    @AuditedCall({"msgType", "audit-settings-get"})
    @RequestMapping(value="/admin/api/audit-settings", method=RequestMethod.GET)
    public void getAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        writeJSON(resp, lambdaContext.getAuditConfig());
    }

    @AuditedCall({"msgType", "audit-settings-save"})
    @RequestMapping(value="/admin/api/audit-settings", method=RequestMethod.POST)
    public void saveAuditSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // The body is parsed directly from the request stream into the AuditLog type; only its
        // settings part is handed to the audit trail below.
        LambdaServerConfig.AuditLog al = JSON.parse(req.getInputStream(), LambdaServerConfig.AuditLog.class);
        // Saved before reconfiguring, so if reconfiguration throws, the new settings are already
        // persisted.
        lambdaContext.saveAuditConfig(al);
        auditTrailService.reconfigure(al.settings);
    }

    @AuditedCall({"msgType", "activity-monitoring-settings-save"})
    @RequestMapping(value="/admin/api/activity-monitoring-settings", method=RequestMethod.POST)
    public void saveActivityMonitoringSettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        ActivityMonitoringSettings settings = JSON.parse(req.getInputStream(), ActivityMonitoringSettings.class);
        // The schedule is touched only when this returns true; otherwise the running schedule is
        // left alone.
        boolean activitySchedulingChanges = lambdaContext.saveActivityMonitoringConfig(settings);
        if (activitySchedulingChanges) {
            // The current schedule is cancelled before scheduleSendActivityIfNeeded(1) is called,
            // so rescheduling starts from a cancelled schedule rather than adding to the old one.
            activityMonitoringService.cancelSchedule();
            activityMonitoringService.scheduleSendActivityIfNeeded(1);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}
