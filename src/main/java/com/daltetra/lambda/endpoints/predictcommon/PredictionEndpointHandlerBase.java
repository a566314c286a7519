/*
 * Shared request flow for prediction endpoints. init registers the endpoint's meters and timers,
 * lets the subclass set itself up through _init, then creates and starts the pipeline pool, which
 * calls instantiatePipeline to build its pipelines. Each public entry point reduces its query to a
 * list of items and goes through run. run builds the PipelineMessage, times the subclass's predict
 * and audits the call whether it succeeds or fails. Subclasses use the two postEnrich helpers to
 * send enriched rows to the response, the audit event, or both.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.controllers.RequestMetadata;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.ForecastQuery;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the prediction handlers: turns a query into a PipelineMessage, runs it through the
 * handler's pipeline from its pool, and audits each call.
 */
public abstract class PredictionEndpointHandlerBase<C extends LambdaEndpointConfig, P extends PipelinePool.Pipeline> extends LambdaEndpointHandler<C>
        implements PipelinePool.PipelineFactory<P> {
    /**
     * Registered per service and endpoint in init; this class only creates them, and marking or
     * timing is left to subclasses.
     */
    protected Meter requestsMeter, successRequestMeter;
    protected Timer enrichTimer, predictTimer;
    /**
     * Stays null until init reaches the pool step, which is why destroy checks for null.
     */
    protected PipelinePool<P> pool;

    public PredictionEndpointHandlerBase(C config) {
        super(config);
    }

    /**
     * globalAdditionalAuditElements holds extra audit fields; each is written to the audit event
     * as its JSON text.
     */
    public static class EnrichedPredictionResponse {
        public PredictionResponse response;
        public JsonObject globalAdditionalAuditElements = new JsonObject();
    }

    /**
     * Runs after the metrics exist and before the pool is created, so state set here is visible to
     * instantiatePipeline.
     */
    public abstract void _init(ServiceGenContext context) throws Exception;

    @Override
    public abstract P instantiatePipeline() throws Exception;

    /**
     * Does the work behind every entry point; startTimeN is passed through from the caller
     * unchanged.
     */
    protected abstract EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception;

    @Override
    public void init(ServiceGenContext context) throws Exception {
        super.init(context);
        requestsMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests");
        successRequestMeter = APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests");
        enrichTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "enrich");
        predictTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "predict");
        _init(context);
        pool = new PipelinePool<P>(this, context.getServiceId(), config.id, serverEndpointConfig.pool);
        // Comes last, so every pipeline the pool builds sees the state left by _init.
        pool.init();
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        if (pool != null) {
            pool.destroy();
        }
    }

    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re,
                                      SinglePredictionQuery query, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception {
        // A single query becomes a one-item list so it shares the multi-item path, while the
        // audited input is still the whole original query.
        MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
        item.features = query.features;
        return run(startTimeN, re, JSON.toJsonObject(query), List.of(item), query.explanations,
                query.pyPredictionAdvancedOptions, apiKey, requestMetadata);
    }

    public PredictionResponse predict(long startTimeN, ServiceManager.RefcountedEndpoint re,
                                      MultiplePredictionQuery query, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception {
        return run(startTimeN, re, JSON.toJsonObject(query), query.items, query.explanations,
                query.pyPredictionAdvancedOptions, apiKey, requestMetadata);
    }

    public PredictionResponse forecast(long startTimeN, ServiceManager.RefcountedEndpoint re,
                                       ForecastQuery query, QueryAPIKey apiKey) throws Exception {
        // Forecasts pass no explanations, no advanced options and no request metadata.
        return run(startTimeN, re, JSON.toJsonObject(query), query.items, null, null, apiKey, null);
    }

    private PredictionResponse run(long startTimeN, ServiceManager.RefcountedEndpoint re,
                                   JsonObject input, List<MultiplePredictionQuery.Item> items, JsonObject explanations,
                                   JsonObject advancedOptions, QueryAPIKey apiKey, RequestMetadata requestMetadata) throws Exception {
        PipelineMessage pm = new PipelineMessage(items);
        pm.apiKey = apiKey;
        pm.explanations = explanations;
        pm.pyPredictionAdvancedOptions = advancedOptions;
        EnrichedPredictionResponse epr = null;
        Exception error = null;
        try (DSSMetrics.TimeCtx tctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
            // The totalProcessing timer closes before catch and finally run, so it covers predict
            // but not the audit.
            epr = predict(startTimeN, pm);
            return epr.response;
        } catch (Exception e) {
            error = e;
            // The exception is rethrown unchanged after it has been recorded for the audit.
            throw e;
        } finally {
            // Runs on both paths. epr is null when predict threw, so the audit then has no
            // response and no results.
            audit(re, input, epr, error, requestMetadata);
        }
    }

    /** Audit failures are logged, never thrown. */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input,
                       EnrichedPredictionResponse epr, Exception error, RequestMetadata requestMetadata) {
        try {
            PredictionResponse resp = epr == null ? null : epr.response;
            // createEvent returns an Optional; when it is empty, nothing further happens. With no
            // response, an empty results array is audited.
            createEvent(re, logger, input, createResult(JSON.toJsonArray(resp == null ? List.of() : resp.results)), error,
                    JSON.json(resp), JSON.json(newContext())).ifPresent(event -> {
                        if (epr != null) {
                            for (Map.Entry<String, JsonElement> e : epr.globalAdditionalAuditElements.entrySet()) {
                                // Values are written as their JSON text, so a string value keeps
                                // its quotes.
                                event.with(e.getKey(), e.getValue().toString());
                            }
                        }
                        if (resp != null && resp.postEnrichDataForAudit != null) {
                            event.with("postEnrichData", JSON.json(resp.postEnrichDataForAudit));
                        }
                        if (requestMetadata != null) {
                            event.with("httpRequestMetadata", JSON.json(requestMetadata));
                        }
                        event.emit();
                    });
        } catch (Exception e) {
            // Audit runs in finally, so swallowing here keeps an audit failure from replacing the
            // prediction's result or its original exception.
            logger.warn("Failed to audit prediction", e);
        }
    }

    /** The table rows as JSON, one per item, when the enriched data is to be audited or returned. */
    protected List<JsonObject> collectPostEnrichDataIfNeeded(PipelineMessage pm, boolean audit, boolean ret) throws Exception {
        if (!audit && !ret) {
            // A null list tells enrichPredictionResponseWithPostEnrichData to do nothing.
            return null;
        }
        List<JsonObject> data = new ArrayList<>();
        for (int i = 0; i < pm.table.rows.size(); i++) {
            // Includes rows of ignored items, so the list stays index-aligned with per-item
            // results. With a null schema, only original values and SQL types set the cell types.
            data.add(pm.rowAsJson(i, null));
        }
        return data;
    }

    protected void enrichPredictionResponseWithPostEnrichData(PredictionResponse resp, List<JsonObject> postEnrich,
                                                              boolean audit, boolean ret) {
        if (postEnrich == null) {
            return;
        }
        if (ret) {
            // Bounded by both sizes, so result lists of another length, such as forecast steps, do
            // not fail; entries past the shorter list get no postEnrich.
            for (int i = 0; i < resp.results.size() && i < postEnrich.size(); i++) {
                resp.results.get(i).postEnrich = postEnrich.get(i);
            }
        }
        if (audit) {
            // Kept on the response so that run's audit can add it to the event as postEnrichData.
            resp.postEnrichDataForAudit = postEnrich;
        }
    }

    @Override
    protected String getMessageType() {
        return "prediction";
    }

    @Override
    protected String getQueryType() {
        return "prediction";
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.prediction");
}
