/*
 * Converts the Snowpark rows into (row index, values) pairs, checking the shape of each row, and
 * then into one prediction query per row, keyed by its index.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A Snowpark service function call: rows of [row index, the row's values as one object]. */
public class SnowparkQuery {
    public List<JsonArray> data;

    public List<Pair<Integer, JsonObject>> toItems() {
        List<Pair<Integer, JsonObject>> ret = new ArrayList<>();
        for (JsonArray row : data) {
            // Rejects a null row, a row whose length is not two, a non-primitive index, or values
            // that are not an object; e.g. [3, {"a": 1}] passes and [3, 1] throws.
            if (row == null || row.size() != 2 || !row.get(0).isJsonPrimitive() || !row.get(1).isJsonObject()) {
                throw new IllegalArgumentException("Each row must be [row index, object of values]: " + row);
            }
            ret.add(new Pair<>(row.get(0).getAsInt(), row.get(1).getAsJsonObject()));
        }
        return ret;
    }

    /**
     * Only features is set; dispatch and the options stay null.
     */
    public List<Pair<Integer, SinglePredictionQuery>> toSinglePredictionQueries() {
        List<Pair<Integer, SinglePredictionQuery>> ret = new ArrayList<>();
        for (Pair<Integer, JsonObject> item : toItems()) {
            SinglePredictionQuery spq = new SinglePredictionQuery();
            spq.features = item.second;
            ret.add(new Pair<>(item.first, spq));
        }
        return ret;
    }
}
