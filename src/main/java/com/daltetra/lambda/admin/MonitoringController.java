/*
 * Admin endpoints that expose the node's metrics and toggle its liveness. The DSSMetrics registry
 * is rendered either as pretty-printed JSON through Jackson's metrics module or as Prometheus
 * text. Activity and system metrics come from ActivityMonitoringService as Graphite-format
 * strings, and per-service stats come from MonitoringService. The set-alive routes change state in
 * AliveService, the same service IsAliveController consults. Every handler starts with checkAdmin.
 */
package com.daltetra.lambda.admin;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.monitoring.ActivityMonitoringService;
import com.daltetra.lambda.monitoring.MonitoringService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class MonitoringController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;
    @Autowired
    private AliveService aliveService;
    @Autowired
    private MonitoringService monitoringService;
    @Autowired
    private ActivityMonitoringService activityMonitoringService;

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics")
    public void dumpMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // MetricsModule is given rates per second, durations in milliseconds, and false for
        // including sample values, so histograms and timers show summaries only.
        final ObjectMapper om = new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
        // The mapper writes straight to the servlet output stream, bypassing writeJSON.
        om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
    }

    @AuditedCall({"msgType", "apinode-get-activity-metrics"})
    @RequestMapping("/admin/api/activity-metrics")
    @ResponseBody
    public String getActivityMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        // @ResponseBody makes Spring write the returned string as the response body.
        return activityMonitoringService.getActivityMetricsInGraphiteRawFormat();
    }

    @AuditedCall({"msgType", "apinode-get-system-metrics"})
    @RequestMapping("/admin/api/system-metrics")
    @ResponseBody
    public String getSystemMetrics(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);

        return activityMonitoringService.getSystemMetricsInGraphiteRawFormat();
    }

    @AuditedCall({"msgType", "apinode-get-metrics"})
    @RequestMapping("/admin/api/metrics-prometheus")
    public void dumpMetricsPrometheus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // A new registry per request wraps the current Dropwizard registry, so each scrape reads
        // live values without registering collectors in the default registry.
        CollectorRegistry collector = new CollectorRegistry();
        collector.register(new DropwizardExports(DSSMetrics.registry()));
        // resp.getOutputStream() does not have a 'write(String)' method.

        OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream());
        // write004 emits the Prometheus text exposition format 0.0.4.
        TextFormat.write004(writer, collector.metricFamilySamples());
        // The writer buffers, so the flush is needed for the text to reach the response stream.
        writer.flush();
    }
    @RequestMapping("/admin/api/services/{serviceId}/stats")
    public void getServiceStats(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        writeJSON(resp, monitoringService.getAPIServiceStats(serviceId));
    }

    @RequestMapping("/admin/api/set-not-alive")
    public void setNotAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        // Changes state in the same AliveService that /isAlive consults; no response body is
        // written.
        aliveService.setNotAlive();
    }

    @RequestMapping("/admin/api/set-alive")
    public void setAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        aliveService.setAlive();
    }
}
