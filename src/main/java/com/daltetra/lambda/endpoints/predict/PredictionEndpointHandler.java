/*
 * Serves prediction requests for one endpoint configuration. _init chooses a pipeline factory from
 * the saved model handling type: a Java pipeline for internal models when enabled and the model
 * folder holds a valid Java pipeline, otherwise a Python one, an MLflow pyfunc one for external
 * MLflow models, and an exception for agent and LLM types. The inherited pool builds pipelines
 * through instantiatePipeline. predict borrows a pipeline and runs SQL enrichment, optional
 * preparation and prediction in turn, then records per-stage timings and attaches saved model
 * audit data. A pipeline that throws is destroyed instead of being returned to the pool.
 */
package com.daltetra.lambda.endpoints.predict;

import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.scoring.builders.Build;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class PredictionEndpointHandler extends PredictionEndpointHandlerBase<PredictionEndpointConfig, PredictionPipeline> {
    private Timer prepareTimer;

    private PredictionPipeline.Factory pipelineFactory;

    private BundledSMVersion smVersion;

    public PredictionEndpointHandler(PredictionEndpointConfig config) {
        super(config);
        // The handler is created with new, so it is autowired by hand to receive its Spring
        // dependencies.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void _init(ServiceGenContext context) throws Exception {
        this.prepareTimer = APINodeMetrics.endpointTimer(context.getServiceId(), config.id, "prepare");

        // smVersion may be null; predict checks it before adding audit data.
        this.smVersion = context.getModelConfig(config.modelId);
        File modelFolder = context.getModelFolder(config.modelId);

        // Types not listed here leave pipelineFactory unset.
        switch (config.savedModelType.savedModelHandlingType) {
            case INTERNAL :
                if (config.useJava) {
                    if (checkJavaCompatibility(modelFolder)) {
                        logger.info("Found java compatible model, loading it up.");
                        JavaPredictionStep predict = new JavaPredictionStep(modelFolder);
                        this.pipelineFactory = new PredictionPipeline.JavaFactory(this.config,  context, predict);
                        // Returning here skips the Python factory assignment below.
                        return;
                    } else {
                        // Falls through to the Python factory, so an unreadable Java pipeline
                        // still yields a working endpoint.
                        logger.error("Failed to read a java pipeline, falling back to a python pipeline.");
                    }
                } else {
                    logger.info("Creating a python kernel factory.");
                }
                this.pipelineFactory = new PredictionPipeline.PythonFactory(this.config, context);
                break;
            case EXTERNAL_MLFLOW:
                this.pipelineFactory = new PredictionPipeline.MLFlowPyfuncFactory(this.config, context);
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                throw new IllegalArgumentException("Agents are not supported in API node");
            case LLM_GENERIC:
                throw new IllegalArgumentException("Fine tuned LLMs are not supported in API node");
            case RETRIEVAL_AUGMENTED_LLM:
                throw new IllegalArgumentException("Augmented LLMs are not supported in API node");
            default:
                break;
        }

    }

    /**
     * Both pipeline files must exist and the metadata must be marked valid; an IOException while
     * reading it counts as incompatible and leads to the Python fallback.
     */
    private boolean checkJavaCompatibility(File modelFolder) {
        if (!(new File(modelFolder, "dss_pipeline_meta.json")).exists() || !(new File(modelFolder, "dss_pipeline_model.gz")).exists()) {
            return false;
        }

        try {
            Build.DssPipelineMeta meta = Build.pipelineMeta(modelFolder.toURI().toURL());
            if (!meta.isValid) {
                return false;
            }
            return true;
        } catch (IOException e) {
            logger.warn("Failed to read java pipeline", e);
            return false;
        }
    }

    @Override
    public PredictionPipeline instantiatePipeline() throws Exception {
        return pipelineFactory.build();
    }


    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        // preprocessedN marks the end of request preprocessing; startTimeN is when the caller
        // started.
        requestsMeter.mark();
        long preprocessedN = System.nanoTime();

        long acquiredN;
        long enrichedN;
        long preparedN;
        long predictedN;
        long finishedN;

        // Acquired outside the try, so a failed acquire never reaches destroyOnError.
        PredictionPipeline pipeline = pool.acquire();
        try {
            acquiredN = System.nanoTime();

            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(enrichTimer)) {
                for (SQLLeftJoinEnrichStep step : pipeline.sqlEnrich) {
                    step.process(pm);
                }
            }

            // Captured right after enrichment so it reflects the enriched rows before preparation
            // changes them.
            List<JsonObject> postEnrich = collectPostEnrichDataIfNeeded(pm,
                    config.auditPostEnrichData,
                    config.returnPostEnrichData);

            enrichedN = System.nanoTime();

            if (pipeline.prepare != null) {
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(prepareTimer)) {
                    pipeline.prepare.process(pm.table);
                }
            }

            preparedN = System.nanoTime();

            // mark rows deleted by the preparation as ignored
            int i = 0;
            for (MemRow row : pm.table.rows) {
                if (row.isDeleted()) {
                    pm.prePredictIgnoreReasons.set(i, PredictionResponse.IgnoreReason.IGNORED_BY_SCRIPT);
                }
                i++;
            }

            PredictionResponse ret;
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(predictTimer)) {
                ret = pipeline.predict.process(pm);
            }
            predictedN = System.nanoTime();

            // The pipeline goes back to the pool once prediction has succeeded; the steps below do
            // not use it.
            pool.release(pipeline);
            finishedN = System.nanoTime();

            // Nanosecond differences divided by 1000 give microseconds, e.g. 2,500,000 ns of
            // waiting becomes wait = 2500.
            ret.timing.preProcessing = (preprocessedN - startTimeN) / 1000;
            ret.timing.wait = (acquiredN - preprocessedN) / 1000;
            ret.timing.enrich = (enrichedN - acquiredN) / 1000;
            ret.timing.preparation = (preparedN - enrichedN) / 1000;
            ret.timing.prediction = (predictedN - preparedN) / 1000;
            ret.timing.postProcessing = (finishedN - predictedN) / 1000;

            enrichPredictionResponseWithPostEnrichData(ret,
                    postEnrich,
                    config.auditPostEnrichData,
                    config.returnPostEnrichData);

            EnrichedPredictionResponse epr = new EnrichedPredictionResponse();
            if (smVersion != null) {
                JsonObject savedModel = new JsonObject();

                if (smVersion.originalProjectKey != null) {
                    savedModel.addProperty("projectKey", smVersion.originalProjectKey);
                    savedModel.addProperty("savedModelId", smVersion.originalSavedModelId);
                    savedModel.addProperty("modelVersion", smVersion.originalSavedModelVersion);
                    FullModelId fmi = new FullModelId(smVersion.originalProjectKey, smVersion.originalSavedModelId, smVersion.originalSavedModelVersion);
                    savedModel.addProperty("fullModelId", fmi.toString());
                }

                epr.globalAdditionalAuditElements.add("savedModel", savedModel);
            }

            successRequestMeter.mark();
            epr.response = ret;
            return epr;

        } catch (Throwable t) {
            // Any failure, including errors, discards the pipeline rather than returning it, since
            // its state may be inconsistent.
            pool.destroyOnError(pipeline);
            throw t;
        }
    }

    private static Logger logger = Logger.getLogger("dku.lambda.prediction.handler");
}
