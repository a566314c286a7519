/*
 * Maps admin HTTP routes under /admin/api/services onto ServicesService. Each handler runs
 * authService.checkAdmin, reads a JSON body (required for some routes, optional for others), calls
 * the service and writes JSON or a simple OK. If the service call throws, the exception skips both
 * the response write and the audit emit, so failed changes are never audited. Path variables reach
 * the service unchanged.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Deploys services: create, import generations, map them, enable or disable, delete. Each route
 * checks admin rights first and emits its audit event once the change is done.
 */
@Controller
public class ServicesAdminController extends LambdaAPIControllerBase {
    /**
     * Throws from checkAdmin when the request lacks admin rights, which stops a handler before it
     * reads the body.
     */
    @Autowired private ApiNodeAuthVerificationService authService;
    @Autowired private ServicesService servicesService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Body of service creation; the whole body may be left out.
     */
    public static class CreateServiceRequest {
        public String mainEndpointId;
    }

    public static class ImportGenerationRequest {
        /** Path of the generation archive on this machine. */
        public String archivePath;
        /** Defaults to the archive's name without ".zip". */
        public String generationId;
    }

    /**
     * Lists all services; unlike listGenerations, even this read is audited.
     */
    @RequestMapping(value = "/admin/api/services", method = RequestMethod.GET)
    public void listServices(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        authService.checkAdmin(req);
        writeJSON(resp, servicesService.listServices());
        auditTrailService.generic("services-list").emit();
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}", method = RequestMethod.POST)
    public void createService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // The body is optional: with no body, mainEndpointId reaches createService as null.
        CreateServiceRequest body = getRequestBodyAsOrNull(req, CreateServiceRequest.class);
        servicesService.createService(serviceId, body == null ? null : body.mainEndpointId);
        writeSimpleOK(resp);
        auditTrailService.generic("service-create").with("serviceId", serviceId).emit();
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}", method = RequestMethod.DELETE)
    public void deleteService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // What deletion does to mounted generations or files is decided by ServicesService, not
        // here.
        servicesService.deleteService(serviceId);
        writeSimpleOK(resp);
        auditTrailService.generic("service-delete").with("serviceId", serviceId).emit();
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}/generations", method = RequestMethod.GET)
    public void listGenerations(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // A read only, and it emits no audit event.
        writeJSON(resp, servicesService.getGenerations(serviceId));
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}/generations", method = RequestMethod.POST)
    public void importGeneration(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // Unlike createService, this route requires a body, so a missing one fails in
        // getRequestBodyAs.
        ImportGenerationRequest body = getRequestBodyAs(req, ImportGenerationRequest.class);
        // archivePath is checked before it becomes a File; generationId may stay null.
        require(body.archivePath != null, "'archivePath' is required");
        // The audit uses gen.generationId, the id the service returned, so a defaulted id is still
        // recorded when the request gave none.
        ServicesService.GenerationInfo gen = servicesService.importGeneration(serviceId, new File(body.archivePath), body.generationId);
        writeJSON(resp, gen);
        auditTrailService.generic("service-import-generation").with("serviceId", serviceId)
                .with("generationId", gen.generationId).emit();
    }

    /** The body is a GenerationsMapping: one generation, or several with weights. */
    @RequestMapping(value = "/admin/api/services/{serviceId}/mapping", method = {RequestMethod.PUT, RequestMethod.POST})
    public void setMapping(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // The mapping is passed through unchecked; ServicesService must refuse bad generations or
        // weights.
        GenerationsMapping mapping = getRequestBodyAs(req, GenerationsMapping.class);
        servicesService.setMapping(serviceId, mapping);
        writeSimpleOK(resp);
        auditTrailService.generic("service-set-mapping").with("serviceId", serviceId).emit();
    }

    /**
     * Maps the generation imported last, alone; an optional body gives the mapping's auditMetadata,
     * and forceRebuildEnv=true builds new versions of its code envs.
     */
    @RequestMapping(value = "/admin/api/services/{serviceId}/switch-to-newest", method = RequestMethod.POST)
    public void switchToNewest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId,
                               @RequestParam(defaultValue = "false") boolean forceRebuildEnv) throws Exception {
        authService.checkAdmin(req);
        // A missing body gives null metadata, which is passed on as is.
        JsonObject auditMetadata = getRequestBodyAsOrNull(req, JsonObject.class);
        // forceRebuildEnv is only passed through here; it comes from the query string and defaults
        // to false.
        servicesService.switchToNewest(serviceId, auditMetadata, forceRebuildEnv);
        writeSimpleOK(resp);
        auditTrailService.generic("service-switch-to-newest").with("serviceId", serviceId).emit();
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}/enable", method = RequestMethod.POST)
    public void enable(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        // enable and disable share setEnabled and differ only in the flag and the audit event
        // name.
        servicesService.setEnabled(serviceId, true);
        writeSimpleOK(resp);
        auditTrailService.generic("service-enable").with("serviceId", serviceId).emit();
    }

    @RequestMapping(value = "/admin/api/services/{serviceId}/disable", method = RequestMethod.POST)
    public void disable(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        authService.checkAdmin(req);
        servicesService.setEnabled(serviceId, false);
        writeSimpleOK(resp);
        auditTrailService.generic("service-disable").with("serviceId", serviceId).emit();
    }
}
