/*
 * Base for function endpoints that run through a pipeline pool. Subclasses create the pipelines
 * and implement run, and runAndLog wraps run so that every call, successful or failed, produces at
 * most one audit event. The event carries the input, the function's response as the single result,
 * the serialized response and API context, and the HTTP request metadata when it is given.
 */
package com.daltetra.lambda.endpoints.functioncommon;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Base of the Python and R function handlers: runs the function and audits each call. */
public abstract class FunctionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PipelinePool.Pipeline>
        extends LambdaEndpointHandler<C> implements PipelinePool.PipelineFactory<P> {

    public FunctionEndpointHandlerBase(C config) {
        super(config);
    }

    @Override
    public abstract P instantiatePipeline() throws Exception;

    public abstract FunctionResponse run(JsonObject input, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception;

    public FunctionResponse runAndLog(JsonObject input, ServiceManager.RefcountedEndpoint re, QueryAPIKey apiKey,
                                      RequestMetadata requestMetadata) throws Exception {
        FunctionResponse resp = null;
        Exception error = null;
        try {
            resp = run(input, apiKey, requestMetadata);
            return resp;
        } catch (Exception e) {
            // Kept for the audit in finally, which still sees a null response when run threw.
            error = e;
            throw e;
        } finally {
            // audit never throws, so it cannot hide the result or the exception of run.
            audit(re, input, resp, error, requestMetadata);
        }
    }

    /** Audit failures are logged, never thrown. */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, FunctionResponse resp, Exception error,
                       RequestMetadata requestMetadata) {
        try {
            JsonArray results = new JsonArray();
            // A call that failed or returned no response is audited with an empty results array.
            if (resp != null && resp.response != null) {
                results.add(resp.response);
            }
            createEvent(re, logger, input, createResult(results), error, JSON.json(resp), JSON.json(newContext())).ifPresent(event -> {
                if (requestMetadata != null) {
                    // Added before emit, so the metadata is part of the emitted event.
                    event.with("httpRequestMetadata", JSON.json(requestMetadata));
                }
                event.emit();
            });
        } catch (Exception e) {
            logger.warn("Failed to audit function call", e);
        }
    }

    @Override
    protected String getMessageType() {
        return "function";
    }

    @Override
    protected String getQueryType() {
        return "function";
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.function");
}
