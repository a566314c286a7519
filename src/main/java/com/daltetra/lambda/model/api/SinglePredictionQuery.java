/*
 * Request body that scores one item: its features as a JSON object, with optional dispatch and
 * Python prediction options.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

public class SinglePredictionQuery {
    public JsonObject features;
    public PredictionQueryDispatch dispatch;
    /** When set with "enabled": true, each result carries the contribution of each feature. */
    public JsonObject explanations;
    public JsonObject pyPredictionAdvancedOptions;
}
