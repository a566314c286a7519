/*
 * Scores a prediction message in the JVM with a model build loaded once from the model folder.
 * process keeps only the items that have no pre-predict ignore reason and scores them. It then
 * passes the internal response to AbstractPythonPredictionStep.toResponse, which turns it into the
 * API response.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.scoring.builders.Build;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Scores in the JVM with the model folder's Java pipeline. Stateless, so all pipelines share it. */
public class JavaPredictionStep implements PredictionStep {
    private final Build build;

    public JavaPredictionStep(File modelFolder) throws Exception {
        this.build = Build.load(modelFolder.toURI().toURL());
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        AbstractPythonPredictionStep.InternalPredictionResponse iret = new AbstractPythonPredictionStep.InternalPredictionResponse();
        iret.predictionType = build.getPredictionType();
        List<JsonObject> rows = new ArrayList<>();
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            if (message.prePredictIgnoreReasons.get(i) == null) {
                rows.add(message.rowAsJson(i, null));
            }
        }
        // Forecast models take all rows in one call and never get explanations; other models score
        // row by row.
        if ("FORECAST".equals(iret.predictionType)) {
            build.forecast(rows).forEach(iret.results::add);
        } else {
            // Explanations are computed only when the message's explanations object has an
            // "enabled" property that is true.
            boolean explain = message.explanations != null && message.explanations.has("enabled")
                    && message.explanations.get("enabled").getAsBoolean();
            for (JsonObject row : rows) {
                iret.results.add(build.score(row, explain));
            }
        }
        return AbstractPythonPredictionStep.toResponse(message, iret);
    }

    @Override
    public void destroy() {
    }
}
