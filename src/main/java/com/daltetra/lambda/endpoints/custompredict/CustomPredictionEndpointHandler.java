/*
 * Creates the scoring pipelines of a custom prediction endpoint and runs one prediction on a
 * pooled pipeline. instantiatePipeline is the pool's factory: it picks the Python or R step from
 * the config class and initialises the step before handing it out. predict acquires a step and
 * times the wait and the scoring. It returns the step to the pool on success and destroys it on
 * any failure.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves CUSTOM_PREDICTION and CUSTOM_R_PREDICTION endpoints: the user's code file, code.py or
 * code.R in the endpoint folder, scores the items in a kernel. The endpoint folder is on the code
 * path; its "resources" subfolder, when present, is the resource folder.
 */
public class CustomPredictionEndpointHandler extends PredictionEndpointHandlerBase<LambdaEndpointConfig, PredictionStep> {

    public CustomPredictionEndpointHandler(CustomPythonPredictionEndpointConfig config) {
        super(config);
    }

    public CustomPredictionEndpointHandler(CustomRPredictionEndpointConfig config) {
        super(config);
    }

    @Override
    public void _init(ServiceGenContext context) {
    }

    @Override
    public PredictionStep instantiatePipeline() throws Exception {
        // Any config that is not the Python one is treated as the R config and cast to it.
        boolean python = config instanceof CustomPythonPredictionEndpointConfig;
        File codeFile = context.getFileInEndpointFolder(config.id, python ? "code.py" : "code.R");
        File endpointFolder = codeFile.getParentFile();
        List<String> resourceFolders = context.getResourceFolders(config.id);
        List<String> userCodePaths = List.of(endpointFolder.getAbsolutePath());
        PredictionStep step;
        if (python) {
            CustomPythonPredictionEndpointConfig pyConfig = (CustomPythonPredictionEndpointConfig) config;
            step = new CustomPythonPredictionStep(pyConfig, context, pyConfig.modelType, codeFile, resourceFolders, userCodePaths);
        } else {
            step = new CustomRPredictionStep((CustomRPredictionEndpointConfig) config, context, codeFile, resourceFolders, userCodePaths);
        }
        // A step that fails to start throws here, so the pool never receives a half-started step.
        step.init();
        return step;
    }

    @Override
    protected EnrichedPredictionResponse predict(long startTimeN, PipelineMessage pm) throws Exception {
        requestsMeter.mark();
        long acquireN = System.nanoTime();
        PredictionStep step = pool.acquire();
        try {
            long acquiredN = System.nanoTime();
            PredictionResponse ret = step.process(pm);
            long predictedN = System.nanoTime();
            pool.release(step);
            predictTimer.update(predictedN - acquiredN, TimeUnit.NANOSECONDS);
            // Timings are in microseconds: preProcessing runs from the request start to the
            // acquire, wait is the time spent in acquire, and prediction is the scoring; for
            // example, 2,500,000 ns of waiting gives wait 2500.
            ret.timing.preProcessing = (acquireN - startTimeN) / 1000;
            ret.timing.wait = (acquiredN - acquireN) / 1000;
            ret.timing.prediction = (predictedN - acquiredN) / 1000;
            successRequestMeter.mark();
            EnrichedPredictionResponse epr = new EnrichedPredictionResponse();
            epr.response = ret;
            return epr;
        } catch (Throwable t) {
            pool.destroyOnError(step);
            throw t;
        }
    }
}
