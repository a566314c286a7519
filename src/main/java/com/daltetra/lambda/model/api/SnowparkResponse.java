/*
 * Builds the reply from (row index, result) pairs given in any order, sorting them and writing
 * each as a two-element row.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A Snowpark service function reply: rows of [row index, result], in row index order. */
public class SnowparkResponse {
    public List<JsonArray> data = new ArrayList<>();

    public static <T> SnowparkResponse fromResponses(List<Pair<Integer, T>> responses) {
        SnowparkResponse ret = new SnowparkResponse();
        // Sorts a copy, so the caller's list keeps its order.
        List<Pair<Integer, T>> sorted = new ArrayList<>(responses);
        // e.g. indices 2, 0, 1 become the rows [0, r0], [1, r1], [2, r2].
        sorted.sort(Comparator.comparing(p -> p.first));
        for (Pair<Integer, T> response : sorted) {
            JsonArray row = new JsonArray();
            row.add(response.first);
            row.add(JSON.toJsonObject(response.second));
            ret.data.add(row);
        }
        return ret;
    }
}
