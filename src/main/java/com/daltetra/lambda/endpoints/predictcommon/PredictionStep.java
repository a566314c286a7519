/*
 * Scoring step of a prediction pipeline. The pipeline factory calls init before the step is used,
 * the default init does nothing, and destroy comes from Pipeline.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.api.PredictionResponse;

/** The scoring step of a prediction pipeline. */
public interface PredictionStep extends PipelinePool.Pipeline {
    default void init() throws Exception {
    }

    PredictionResponse process(PipelineMessage message) throws Exception;
}
