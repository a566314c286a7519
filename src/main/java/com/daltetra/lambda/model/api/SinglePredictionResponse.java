/*
 * Narrows a batch PredictionResponse to its first item for single-item endpoints.
 */
package com.daltetra.lambda.model.api;

public class SinglePredictionResponse {
    public PredictionResponse.PredictionResponseItem result;
    public PredictionResponse.Timing timing;

    public SinglePredictionResponse(PredictionResponse resp) {
        // An empty batch yields a null result rather than an exception.
        this.result = resp.results.isEmpty() ? null : resp.results.get(0);
        this.timing = resp.timing;
    }
}
