/*
 * Carries the id and type common to every endpoint; type names the subclass that the endpoint's
 * full config belongs to.
 */
package com.daltetra.lambda.model.serverconfig;

/** Base of the endpoint configs of a generation: each one is parsed again into the class of its type. */
public class LambdaEndpointConfig {
    /**
     * MonitoringService groups an endpoint's stats under this key across generations.
     */
    public String id;
    public EndpointType type;

    public enum EndpointType {
        STD_PREDICTION,
        STD_FORECAST,
        STD_CAUSAL_PREDICTION,
        STD_CLUSTERING,
        CUSTOM_PREDICTION,
        CUSTOM_R_PREDICTION,
        PY_FUNCTION,
        R_FUNCTION,
        SQL_QUERY,
        DATASETS_LOOKUP
    }
}
