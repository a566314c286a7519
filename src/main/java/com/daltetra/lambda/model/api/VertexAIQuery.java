/*
 * Turns a Vertex AI request into a MultiplePredictionQuery with one item per instance, in the same
 * order.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A Vertex AI prediction request: the instances to score and optional parameters. */
public class VertexAIQuery {
    public List<JsonObject> instances;
    /** May hold "dispatch". */
    public JsonObject parameters;

    public MultiplePredictionQuery toMultiplePredictionQuery() {
        MultiplePredictionQuery mpq = new MultiplePredictionQuery();
        mpq.items = new ArrayList<>();
        for (JsonObject instance : instances) {
            MultiplePredictionQuery.Item item = new MultiplePredictionQuery.Item();
            item.features = instance;
            mpq.items.add(item);
        }
        // Only items are set; parameters, including any dispatch inside it, is not read here.
        return mpq;
    }
}
