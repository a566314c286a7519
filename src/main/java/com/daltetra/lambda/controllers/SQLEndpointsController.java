/*
 * Serves the public query route of SQL query endpoints. It pushes the service and endpoint ids
 * into the error context and the log MDC, and builds a JSON input from the body or the request
 * parameters. It then checks the caller against the service config and runs the endpoint's
 * handler. Between acquireEndpoint and releaseEndpoint, the handler of a live generation is
 * borrowed, and the finally block always returns it, even when the query throws.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/** Runs SQL query endpoints: the parameters come from a JSON body (POST) or the query string (GET). */
@Controller
public class SQLEndpointsController extends LambdaAPIControllerBase {
    @Autowired
    private ServicesService serviceService;
    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/query",
            method = { RequestMethod.POST, RequestMethod.GET })
    public void query(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // The ACNDC resources pop the context again when the try block ends, in reverse order.
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);

            JsonObject input;
            if ("POST".equals(req.getMethod())) {
                // A POST with an empty body runs with an empty object rather than failing.
                input = getRequestBodyAsOrNull(req, JsonObject.class);
                if (input == null) {
                    logger.debug("Empty body received, treating it as an empty json object");
                    input = new JsonObject();
                }
            } else {
                // A GET has no body, so the query-string parameters are turned into the input
                // object.
                input = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
            }

            // The input is parsed before the auth check, so a body that cannot be parsed fails
            // before authentication does.
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);

            // The second argument is null here; the endpoint stays in use until releaseEndpoint
            // below.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast assumes the endpoint is an SQL query one; an endpoint of any other type
                // throws ClassCastException here, and the finally block still releases it.
                SQLQueryEndpointHandler handler = (SQLQueryEndpointHandler) re.getHandler();
                writeJSON2(resp, handler.run(input, re));
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.sql");
}
