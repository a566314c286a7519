/*
 * Reply holder of a function endpoint: the JSON result, a flag for an empty result, and the wait,
 * execution and in-function timings.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonElement;

/** Reply of a function endpoint. */
public class FunctionResponse {
    public boolean responseIsEmpty;
    public JsonElement response;
    public Timing timing = new Timing();

    /** Durations in microseconds. */
    public static class Timing {
        public long wait;
        public long execution;
        public long functionInternal;
    }
}
