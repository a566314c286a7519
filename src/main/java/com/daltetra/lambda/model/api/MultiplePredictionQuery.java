/*
 * Request body that scores several items at once, each item's features as a JSON object, with
 * optional dispatch, explanations and Python prediction options.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.List;

public class MultiplePredictionQuery {
    public List<Item> items;
    public PredictionQueryDispatch dispatch;
    public JsonObject explanations;
    public JsonObject pyPredictionAdvancedOptions;

    public static class Item {
        public JsonObject features;
    }
}
