/*
 * Serves prediction and function endpoints through three POST routes whose request and response
 * shapes follow SageMaker invocations, Vertex AI and Snowpark. Each route resolves a
 * ServiceManager, checks auth, and obtains the API key used for internal calls and the request
 * metadata. It then parses the body, acquires a refcounted endpoint and branches on the handler's
 * type. Prediction handlers get a predict call and function handlers get runAndLog, while Python
 * functions with a custom response and any other handler type are refused with
 * UnsupportedOperationException. Every acquired endpoint is released in a finally block once the
 * handler has run or failed.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.api.SinglePredictionResponse;
import com.daltetra.lambda.model.api.SnowparkQuery;
import com.daltetra.lambda.model.api.SnowparkResponse;
import com.daltetra.lambda.model.api.VertexAIQuery;
import com.daltetra.lambda.model.api.VertexAIResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FullyManagedEndpointsController extends LambdaAPIControllerBase {
    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value = "/public/api/v1/sagemaker/invocations",
            method = RequestMethod.POST)
    public void execInvocations(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The route has no service or endpoint id in its path; the service comes from
        // getUniqueServiceManagerCheckExistence and the endpoint from that service's stored state
        // below.
        ServiceManager manager = serviceService.getUniqueServiceManagerCheckExistence();
        // Auth is checked before the body is read and before any endpoint is acquired.
        authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
        QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);

        // Metadata extraction is gated by the server-wide config flag; the resulting
        // RequestMetadata is handed unchanged to the predict or runAndLog call of this request.
        boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
        RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

        // The body is parsed once as a generic JSON tree so it can be read twice: first for its
        // dispatch member, then as the full prediction query or function input. getAsJsonObject
        // throws if the body is not a JSON object.
        JsonElement jsonReq = getRequestBodyAs(req, JsonElement.class);
        PredictionQueryDispatch dispatch = JSON.parse(jsonReq.getAsJsonObject().get("dispatch"), PredictionQueryDispatch.class);

        // Obtain the endpoint handler
        String endpointId = serviceService.readState(manager.getServiceId()).mainEndpointId;
        // Empty covers both null and "", so a service with no main endpoint recorded fails here
        // with an internal error before any endpoint is acquired.
        if (StringUtils.isEmpty(endpointId)) {
            throw ErrorContext.ice("Main endpoint id has not been defined in the service " + manager.getServiceId());
        }

        // Pairs with the releaseEndpoint call in the finally below; the dispatch parsed from the
        // body is passed along with the endpoint id.
        ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
        LambdaEndpointHandler<?> handler = re.getHandler();

        // Prepare the context
        ResponseElements.Context context = handler.newContext();

        // The NDC tags use the service and endpoint ids from the handler's context, because this
        // route has no path ids; both are popped in reverse order when the try-with-resources
        // closes.
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + context.serviceId);
             ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + context.endpointId)) {
            try {
                if (handler instanceof PredictionEndpointHandlerBase) {
                    // The start time is taken before the body is re-parsed as a
                    // MultiplePredictionQuery, so the latency passed to predict includes that
                    // parsing.
                    long startTimeN = System.nanoTime();

                    MultiplePredictionQuery mpq = JSON.parse(jsonReq, MultiplePredictionQuery.class);
                    // Only items is enforced here; the dispatch member was read separately above.
                    require(mpq.items != null, "'items' is required");

                    @SuppressWarnings("unchecked")
                    // Assuming that the handler is a PredictionEndpointHandlerBase type as checked earlier
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    // The whole prediction response for all items is written as JSON in one piece.
                    writeJSON2(resp, peh.predict(startTimeN, re, mpq, apiKey, requestMetadata));
                } else {
                    // A Python function with a custom response is refused, since this route writes
                    // only JSON; such a handler never reaches runAndLog.
                    if (handler instanceof PyFunctionEndpointHandler
                            && ((PyFunctionEndpointHandler) re.getHandler()).hasCustomResponse()) {
                        throw new UnsupportedOperationException("Custom response is not supported for endpoints Deployed on SageMaker or Azure ML");
                    } else if (handler instanceof FunctionEndpointHandlerBase) {
                        FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        // The entire body object, including its dispatch member, is the function
                        // input.
                        writeJSON2(resp, reh.runAndLog(jsonReq.getAsJsonObject(), re, apiKey, requestMetadata));
                    } else {
                        throw new UnsupportedOperationException("Unsupported endpoint type");
                    }
                }
            } finally {
                // Runs whether the handler returned or threw, so the endpoint is released even
                // when prediction or serialisation fails.
                manager.releaseEndpoint(re);
            }
        }
    }

    @RequestMapping(value = "/public/api/v1/vertex-ai/{serviceId}/{endpointId}/predict",
            method = RequestMethod.POST)
    public void execVertexAI(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        // Here the NDC tags come from the path variables and are pushed before anything else, so
        // auth and lookup failures are tagged too.
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);

            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            VertexAIQuery vq = getRequestBodyAs(req, VertexAIQuery.class);
            require(vq.instances != null, "'instances' is required");

            PredictionQueryDispatch dispatch = null;
            // Dispatch is read only from parameters; a query without parameters acquires the
            // endpoint with a null dispatch.
            if (Objects.nonNull(vq.parameters)) {
                dispatch = JSON.parse(vq.parameters.get("dispatch"), PredictionQueryDispatch.class);
            }

            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, dispatch);
            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase) {
                    long startTimeN = System.nanoTime();
                    // All instances are merged into one multi-item query and predicted in a single
                    // call; the result is then wrapped in the Vertex AI response shape.
                    MultiplePredictionQuery mpq = vq.toMultiplePredictionQuery();
                    @SuppressWarnings("unchecked")
                    // Assuming that the handler is a PredictionEndpointHandlerBase type as checked earlier
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    PredictionResponse presp = peh.predict(startTimeN, re, mpq, apiKey, requestMetadata);
                    writeJSON2(resp, new VertexAIResponse(presp));
                } else {
                    if (handler instanceof PyFunctionEndpointHandler
                            && ((PyFunctionEndpointHandler) re.getHandler()).hasCustomResponse()) {
                        throw new UnsupportedOperationException("Custom response not supported on VertexAI");
                    } else if (handler instanceof FunctionEndpointHandlerBase) {
                        // Function endpoints take one instance at a time. Each response is
                        // appended in the order of vq.instances, and an exception on any instance
                        // aborts the request before anything is written.
                        List<FunctionResponse> functionResponse = new ArrayList<>();
                        for (JsonObject instance : vq.instances) {
                            FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                            functionResponse.add(reh.runAndLog(instance, re, apiKey, requestMetadata));
                        }
                        writeJSON2(resp, new VertexAIResponse(functionResponse));
                    } else {
                        throw new UnsupportedOperationException("Unsupported endpoint type");
                    }
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    @RequestMapping(value = "/public/api/v1/snowpark/{serviceId}/{endpointId}/predict",
            method = RequestMethod.POST)
    public void execSnowpark(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(manager.getServiceId(), manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(manager.getServiceId(), manager.getConfig(), req);

            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            SnowparkQuery sq = getRequestBodyAs(req, SnowparkQuery.class);
            // data must be present; this route reads no dispatch, so the endpoint is acquired with
            // null.
            require(sq.data != null, "'data' is required");

            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            LambdaEndpointHandler<?> handler = re.getHandler();
            try {
                if (handler instanceof PredictionEndpointHandlerBase) {
                    @SuppressWarnings("unchecked")
                    // Assuming that the handler is a PredictionEndpointHandlerBase type as checked earlier
                    PredictionEndpointHandlerBase<?, ?> peh = (PredictionEndpointHandlerBase<?, ?>) re.getHandler();
                    // Unlike the Vertex AI route, each query is predicted on its own with its own
                    // start time, so latency is measured per query rather than per request.
                    List<Pair<Integer, SinglePredictionQuery>> queries = sq.toSinglePredictionQueries();
                    List<Pair<Integer, SinglePredictionResponse>> predictionResponses = new ArrayList<>();
                    for (Pair<Integer, SinglePredictionQuery> query : queries) {
                        long startTimeN = System.nanoTime();
                        PredictionResponse pred = peh.predict(startTimeN, re, query.second, apiKey, requestMetadata);
                        // The Integer of each pair is carried unchanged next to its response, for
                        // SnowparkResponse.fromResponses to use.
                        predictionResponses.add(new Pair<>(query.first, new SinglePredictionResponse(pred)));
                    }
                    SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(predictionResponses);
                    writeJSON2(resp, snowparkResponse);
                } else {
                    if (handler instanceof PyFunctionEndpointHandler
                            && ((PyFunctionEndpointHandler) re.getHandler()).hasCustomResponse()) {
                        throw new UnsupportedOperationException("Custom response not supported on Snowpark");
                    } else if (handler instanceof FunctionEndpointHandlerBase) {
                        FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();
                        // Function inputs come from toItems with the same index pairing as
                        // predictions; each item is run separately in list order.
                        List<Pair<Integer, JsonObject>> queries = sq.toItems();
                        List<Pair<Integer, FunctionResponse>> functionResponses = new ArrayList<>();
                        for (Pair<Integer, JsonObject> query : queries) {
                            FunctionResponse fresp = reh.runAndLog(query.second, re, apiKey, requestMetadata);
                            functionResponses.add(new Pair<>(query.first, fresp));
                        }
                        SnowparkResponse snowparkResponse = SnowparkResponse.fromResponses(functionResponses);
                        writeJSON2(resp, snowparkResponse);
                    } else {
                        throw new UnsupportedOperationException("Unsupported endpoint type");
                    }
                }
            } finally {
                // Released here as in the other routes, including when a single query in either
                // loop throws.
                manager.releaseEndpoint(re);
            }
        }
    }
}
