/*
 * Identifies the service and endpoint that answered, for inclusion in replies.
 */
package com.daltetra.lambda.model.api;

/** Parts shared by the endpoints' responses. */
public class ResponseElements {
    public static class Context {
        public String serviceId;
        public String endpointId;
    }
}
