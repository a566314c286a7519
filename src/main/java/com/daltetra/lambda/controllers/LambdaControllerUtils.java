/*
 * Turns the query parameters of a GET request into the JSON payload of a prediction or lookup
 * query, so GET endpoints can feed the same handlers as POST bodies. Each parameter value is typed
 * by org.json's string parsing before it is stored as a Gson element.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.json.JSONObject;

public class LambdaControllerUtils {

    /**
     * Numbers and booleans keep their parsed type. Anything else stays the original string,
     * including the text null, which stringToValue turns into JSONObject.NULL.
     */
    private static JsonPrimitive jsonify(String ev) {
        Object val = JSONObject.stringToValue(ev); // eg a numeric string will return a Number
        if (val instanceof Number number) {
            return new JsonPrimitive(number);
        } else if (val instanceof Boolean bool) {
            return new JsonPrimitive(bool);
        } else {
            return new JsonPrimitive(ev);
        }
    }

    /**
     * Transforms a parameter map coming from httpServletRequest#getParameterMap() to a JSON object
     */
    public static JsonObject makeObjectFromReqParams(Map<String,String[]> reqParams) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String,String[]> e : reqParams.entrySet()) {
            if (e.getValue() != null && e.getValue().length > 0) {
                // One value becomes a scalar and several become an array, e.g.
                // ?age=42&tags=a&tags=true gives {"age":42,"tags":["a",true]}. Keys whose value
                // array is null or empty are left out.
                if (e.getValue().length == 1) {
                    o.add(e.getKey(), jsonify(e.getValue()[0]));
                } else {
                    JsonArray arr = new JsonArray();
                    for (String ev : e.getValue()) {
                        arr.add(jsonify(ev));
                    }
                    o.add(e.getKey(), arr);
                }
            }
        }
        return o;
    }

    static SinglePredictionQuery httpGETReqToPredictionQuery(HttpServletRequest req) {
        SinglePredictionQuery spq = new SinglePredictionQuery();
        spq.features = makeObjectFromReqParams(req.getParameterMap());
        return spq;
    }

    static LookupModel.SingleLookupQuery httpGETReqToLookupQuery(HttpServletRequest req) {
        LookupModel.SingleLookupQuery spq = new LookupModel.SingleLookupQuery();
        spq.data = makeObjectFromReqParams(req.getParameterMap());
        return spq;
    }
}
