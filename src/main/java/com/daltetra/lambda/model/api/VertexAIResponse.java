/*
 * Builds Vertex AI predictions either from a prediction reply or from function replies, one
 * element per result, in the order of the results.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/** A Vertex AI prediction reply: one prediction per instance, in order. */
public class VertexAIResponse {
    public List<JsonElement> predictions = new ArrayList<>();

    public VertexAIResponse(PredictionResponse response) {
        for (PredictionResponse.PredictionResponseItem item : response.results) {
            predictions.add(JSON.toJsonObject(item));
        }
    }

    public VertexAIResponse(List<FunctionResponse> responses) {
        for (FunctionResponse response : responses) {
            // The raw JSON result is used as is, and a null response stays a null element.
            predictions.add(response.response);
        }
    }
}
