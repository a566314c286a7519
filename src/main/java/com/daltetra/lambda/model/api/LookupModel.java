/*
 * Groups the JSON shapes of dataset lookups: a single query yields one LookupResult and a multiple
 * query one result per item, each reply carrying timings and the ids of the service and endpoint
 * that answered.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Queries and replies of dataset lookup endpoints. */
public class LookupModel {
    public static class SingleLookupQuery {
        /** The key columns' values. */
        public JsonObject data;
    }

    public static class MultipleLookupQuery {
        public List<SingleLookupQuery> items;
    }

    public static class LookupResult {
        public boolean found;
        /** The returned columns of the first matching row; null when none matches. */
        public JsonObject data;
    }

    /** Durations in microseconds. */
    public static class Timing {
        public long wait;
        public long lookup;
    }

    public static class SingleLookupResponse {
        public LookupResult result;
        public Timing timing = new Timing();
        public ResponseElements.Context apiContext;
    }

    public static class MultipleLookupResponse {
        /**
         * Starts empty, so a reply with no items serializes as an empty list rather than null.
         */
        public List<LookupResult> results = new ArrayList<>();
        public Timing timing = new Timing();
        public ResponseElements.Context apiContext;
    }
}
