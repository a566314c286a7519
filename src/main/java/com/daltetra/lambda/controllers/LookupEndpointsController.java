/*
 * Serves dataset lookup calls for a deployed service endpoint, from a JSON body (single or
 * multi-item) or from GET query parameters. Every route pushes service and endpoint tags onto the
 * error context. It then resolves the service manager, checks auth against that manager's config,
 * acquires a refcounted endpoint, casts its handler to the dataset lookup type and writes the
 * handler's result as JSON. The endpoint is released in a finally block, so its reference count
 * stays balanced when the handler throws.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.model.api.LookupModel.MultipleLookupQuery;
import com.daltetra.lambda.model.api.LookupModel.SingleLookupQuery;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LookupEndpointsController extends LambdaAPIControllerBase {

    @Autowired
    private ServicesService serviceService;
    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup", method = RequestMethod.POST)
    public void execLookup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // The two contexts close in reverse order when the try ends, whether the reply succeeded
        // or threw.
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            SingleLookupQuery spq = getRequestBodyAs(req, SingleLookupQuery.class);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup-multi", method = RequestMethod.POST)
    public void execLookupMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);

            MultipleLookupQuery mpq = getRequestBodyAs(req, MultipleLookupQuery.class);
            // This check comes before the service is resolved, so a body without items fails
            // before any service or auth work.
            require(mpq.items != null, "'items' is required");

            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);

            // Auth is checked before acquireEndpoint, so no endpoint reference is held during the
            // check.
            authService.checkAuth(serviceId, manager.getConfig(), req);

            // Lookups pass no dispatch value, unlike the prediction routes, which forward the
            // query's dispatch field.
            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // A handler of another kind fails here with a ClassCastException, and the finally
                // block still releases the endpoint.
                DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
                writeJSON2(resp, handler.lookupMulti(mpq, re));
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/lookup-simple", method = RequestMethod.GET)
    public void execLookupSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            // GET parameters become the data object, typed as in LambdaControllerUtils, so ?id=7
            // yields data {"id":7}.
            SingleLookupQuery spq = LambdaControllerUtils.httpGETReqToLookupQuery(req);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    private void replySimple(final HttpServletRequest req, final HttpServletResponse resp, String serviceId, String endpointId, SingleLookupQuery spq) throws Exception {
        // Shared by the POST and GET single-lookup routes. The data check comes before logging,
        // MDC tagging and service resolution.
        require(spq.data != null, "'data' is required");
        MDC.put("serviceId", serviceId);
        MDC.put("endpointId", endpointId);

        // Logs the full query at info level on every single lookup, whereas the multi route logs
        // nothing.
        logger.info("Got lookup request: " + JSON.log(spq));
        ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);

        authService.checkAuth(serviceId, manager.getConfig(), req);

        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
        try {
            DatasetsLookupEndpointHandler handler = (DatasetsLookupEndpointHandler) re.getHandler();
            writeJSON2(resp, handler.lookupSimple(spq, re));
        } finally {
            manager.releaseEndpoint(re);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.functions");
}
