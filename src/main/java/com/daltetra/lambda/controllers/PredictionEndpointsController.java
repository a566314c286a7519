/*
 * Routes prediction, causal effect and forecast calls to a service endpoint's prediction handler.
 * Single-item routes (POST body or GET parameters) share replySimple, multi-item routes share
 * replyMultiple, and forecast has its own path. Each path takes a start time, checks its required
 * field, resolves the service manager, checks auth, fetches an API key for internal calls,
 * acquires the endpoint with the query's dispatch value, runs the handler and writes JSON. It
 * releases the endpoint in finally. Prediction paths also attach request metadata, whose contents
 * depend on a config flag.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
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
public class PredictionEndpointsController extends LambdaAPIControllerBase {

    /**
     * Read on each prediction for the current request metadata flag.
     */
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private ServicesService serviceService;
    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict", method = RequestMethod.POST)
    public void execPrediction(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // The pushed contexts tag errors raised anywhere below with the service and endpoint, and
        // are popped in reverse order on exit.
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-multi", method = RequestMethod.POST)
    public void execPredictionMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
            replyMultiple(req, resp, serviceId, endpointId, mpq);
        }
    }

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/forecast", method = RequestMethod.POST)
    public void execForecast(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            ForecastQuery forecastQuery = getRequestBodyAs(req, ForecastQuery.class);
            // Validated before startTimeN is taken, whereas replySimple and replyMultiple take the
            // time before their checks.
            require(forecastQuery.items != null, "'items' is required");
            // The timing passed to the handler therefore includes service resolution, auth and
            // endpoint acquisition.
            final long startTimeN = System.nanoTime();

            ServiceManager serviceManager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, serviceManager.getConfig(), req);

            // Get QueryAPIKey (used for internal calls)
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, serviceManager.getConfig(), req);

            // The query's dispatch value is passed to acquireEndpoint. The acquired endpoint must
            // be released exactly once, which the finally below does even when the cast or
            // forecast throws.
            ServiceManager.RefcountedEndpoint refcountedEndpoint = serviceManager.acquireEndpoint(endpointId, forecastQuery.dispatch);
            try {
                PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) refcountedEndpoint.getHandler();
                // Forecast gets no request metadata, unlike predict.
                PredictionResponse presp = peh.forecast(startTimeN, refcountedEndpoint, forecastQuery, apiKey);
                writeJSON2(resp, presp);
            } finally {
                serviceManager.releaseEndpoint(refcountedEndpoint);
            }
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect", method = RequestMethod.POST)
    public void execCausalPrediction(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            SinglePredictionQuery spq = getRequestBodyAs(req, SinglePredictionQuery.class);
            // Same path as /predict. The route's URL reaches the handler only as the path inside
            // the request metadata, and only when metadata is enabled.
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-effect-multi", method = RequestMethod.POST)
    public void execCausalPredictionMulti(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            MultiplePredictionQuery mpq = getRequestBodyAs(req, MultiplePredictionQuery.class);
            // Likewise shares replyMultiple with /predict-multi.
            replyMultiple(req, resp, serviceId, endpointId, mpq);
        }
    }

    @RequestMapping(value="/public/api/v1/{serviceId}/{endpointId}/predict-simple", method = RequestMethod.GET)
    public void execPredictionSimple(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId);
             ACNDC c2 = ErrorContext.pushWithNDC("ep:"+endpointId)) {
            // features is the only field set from the parameters, so dispatch keeps the value a
            // new SinglePredictionQuery starts with. For example, ?x=1.5&flag=false gives features
            // {"x":1.5,"flag":false}.
            SinglePredictionQuery spq = LambdaControllerUtils.httpGETReqToPredictionQuery(req);
            replySimple(req, resp, serviceId, endpointId, spq);
        }
    }

    private void replySimple(final HttpServletRequest req, final HttpServletResponse resp,
                             String serviceId, String endpointId, SinglePredictionQuery spq) throws Exception {
        // The timer starts before validation and auth, so the duration the handler receives covers
        // them.
        final long startTimeN = System.nanoTime();
        require(spq.features != null, "'features' is required");
        MDC.put("serviceId", serviceId);
        MDC.put("endpointId", endpointId);
        logger.trace(() -> "Got predict request: " + JSON.log(spq));
        final ServiceManager serviceManager = serviceService.getServiceManagerCheck(serviceId);
        // Auth comes before getApiKeyForInternalCalls and endpoint acquisition, so neither runs
        // ahead of the access check.
        authService.checkAuth(serviceId, serviceManager.getConfig(), req);
        // Get QueryAPIKey (used for internal calls)
        final QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceManager.getServiceId(), serviceManager.getConfig(), req);
        final ServiceManager.RefcountedEndpoint refcountedEndpoint = serviceManager.acquireEndpoint(endpointId, spq.dispatch);
        try {
            final PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) refcountedEndpoint.getHandler();
            // When false, RequestMetadata.extractFrom returns a placeholder path and no headers,
            // so request headers never reach the handler.
            final boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            // The handler's result is wrapped in SinglePredictionResponse, while the multi path
            // writes the PredictionResponse as is.
            writeJSON2(resp, new SinglePredictionResponse(
                    peh.predict(startTimeN, refcountedEndpoint, spq, apiKey, RequestMetadata.extractFrom(req, isRequestMetadataEnabled))));
        } finally {
            serviceManager.releaseEndpoint(refcountedEndpoint);
        }
    }

    private void replyMultiple(final HttpServletRequest req, final HttpServletResponse resp,
                               String serviceId, String endpointId, MultiplePredictionQuery mpq) throws Exception {
        final long startTimeN = System.nanoTime();
        // No MDC tags or request logging on this path, unlike replySimple.
        require(mpq.items != null, "'items' is required");
        ServiceManager serviceManager = serviceService.getServiceManagerCheck(serviceId);
        authService.checkAuth(serviceId, serviceManager.getConfig(), req);

        // Get QueryAPIKey (used for internal calls)
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, serviceManager.getConfig(), req);

        // mpq.dispatch is forwarded to acquireEndpoint. The finally release keeps the endpoint's
        // reference count balanced even if predict throws.
        ServiceManager.RefcountedEndpoint refcountedEndpoint = serviceManager.acquireEndpoint(endpointId, mpq.dispatch);
        try {
            PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) refcountedEndpoint.getHandler();
            final boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            PredictionResponse presp = peh.predict(startTimeN, refcountedEndpoint, mpq, apiKey,
                    RequestMetadata.extractFrom(req, isRequestMetadataEnabled));
            writeJSON2(resp, presp);
        } finally {
            serviceManager.releaseEndpoint(refcountedEndpoint);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.controller");
}
