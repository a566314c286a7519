/*
 * Liveness endpoints for the API node and its services. /isAlive builds a JSON object and can
 * record whether the caller passes the admin check. It hands the object to AliveService to fill
 * in, then returns it with status 503 when its alive flag is false. The monitoring routes ask
 * ServicesService for each service's manager and treat a null not-alive reason as alive. A
 * not-alive service is reported by throwing, so the request ends in an error response.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.AliveService;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class IsAliveController extends LambdaAPIControllerBase {
    @Autowired
    private AliveService aliveService;
    @Autowired
    private ServicesService servicesService;
    @Autowired
    private ApiNodeAuthVerificationService authService;

    @RequestMapping("/isAlive")
    public void isAlive(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean checkAdmin) throws Exception {
        JsonObject ret = new JsonObject();

        if (checkAdmin) {
            try {
                authService.checkAdmin(req);
                ret.addProperty("adminChecked", true);
            } catch (UnauthorizedException | NotAuthenticatedException e) {
                ret.addProperty("adminChecked", false);
            }
        }

        ret = aliveService.isAlive(ret);

        // The returned object must hold an alive boolean. The whole object, including
        // adminChecked, is the body on both paths; the not-alive path sets headers and status
        // itself before writing.
        if (ret.get("alive").getAsBoolean()) {
            writeJSON(resp, ret);
        } else {
            setHeader(resp);
            resp.setStatus(503);
            DIPInternalControllerBase.writeJSON(resp, ret);
        }
    }

    /**
     * Returns null when the service's manager reports no reason, which callers read as alive.
     */
    private String getNotAliveReason(String serviceId) {
        final ServiceManager manager = servicesService.getServiceManagerCheck(serviceId);
        return manager.getNotAliveSimpleReason();
    }

    /**
     * Writes an OK response if all services are alive, and throws if at least one service is not alive
     */
    @RequestMapping("/monitoring/api/isFullyAlive")
    public void isFullyAlive(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Throws exception if one of the services is not alive
        final List<ServicesService.ServiceSummaryState> summaries = servicesService.listServices();
        // Stops at the first not-alive service. With no services listed, the loop is skipped and
        // OK is written.
        for (ServicesService.ServiceSummaryState serviceSummary : summaries) {
            String reason = getNotAliveReason(serviceSummary.serviceId);
            if (reason != null) {
                throw new IllegalArgumentException(String.format("The service with id %s is not alive. %s", serviceSummary.serviceId, reason));
            }
        }
        writeSimpleOK(resp);
    }

    @RequestMapping("/monitoring/api/{serviceId}/isAliveSimple")
    public void isServiceAvailableSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        String reason = getNotAliveReason(serviceId);
        if (reason == null) {
            writeSimpleOK(resp);
        } else {
            // Report the service as not alive through an error response
            throw new IllegalArgumentException(reason);
        }
    }

}
