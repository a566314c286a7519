/*
 * Turns endpoint JSON into typed configs, and typed configs into request handlers. parseConfig
 * reads the JSON once as the base config to get id and type, then reads it again as the subclass
 * chosen for that type. createHandler makes the same choice by type and casts the config. It
 * relies on the config already being the class that parseConfig would pick. The two switches must
 * be kept in step when an endpoint type is added.
 */
package com.daltetra.lambda.endpoints;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.custompredict.CustomPredictionEndpointHandler;
import com.daltetra.lambda.endpoints.datasetlookup.DatasetsLookupEndpointHandler;
import com.daltetra.lambda.endpoints.predict.PredictionEndpointHandler;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.rfunction.RFunctionEndpointHandler;
import com.daltetra.lambda.endpoints.sqlquery.SQLQueryEndpointHandler;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.google.gson.JsonObject;

/** Creates each endpoint's config and handler from the endpoint's type. */
public class EndpointFactory {

    /** Parses an endpoint's JSON object into the config class of its type. */
    public static LambdaEndpointConfig parseConfig(JsonObject endpoint) {
        // The first parse only reads id and type; every field of the subclass is read by the
        // second parse.
        LambdaEndpointConfig base = JSON.parse(endpoint, LambdaEndpointConfig.class);
        // A missing type, or one that names no enum value, leaves type null and is refused here
        // with the whole JSON in the message.
        if (base.id == null || base.type == null) {
            throw new IllegalArgumentException("Endpoint without id or known type: " + endpoint);
        }
        // The same JSON object is parsed again, now into the class picked for its type.
        return JSON.parse(endpoint, configClass(base.type));
    }

    private static Class<? extends LambdaEndpointConfig> configClass(LambdaEndpointConfig.EndpointType type) {
        // The four standard model types share PredictionEndpointConfig, and createHandler maps
        // them all to PredictionEndpointHandler.
        switch (type) {
            case STD_PREDICTION:
            case STD_FORECAST:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
                return PredictionEndpointConfig.class;
            case CUSTOM_PREDICTION:
                return CustomPythonPredictionEndpointConfig.class;
            case CUSTOM_R_PREDICTION:
                return CustomRPredictionEndpointConfig.class;
            case PY_FUNCTION:
                return PyFunctionEndpointConfig.class;
            case R_FUNCTION:
                return RFunctionEndpointConfig.class;
            case SQL_QUERY:
                return SQLQueryEndpointConfig.class;
            case DATASETS_LOOKUP:
                return DatasetsLookupEndpointConfig.class;
            // Reached only by enum values not listed above.
            default:
                throw new IllegalArgumentException("Unsupported endpoint type " + type);
        }
    }

    public LambdaEndpointHandler<?> createHandler(LambdaEndpointConfig config) throws Exception {
        // A config built directly instead of through parseConfig must still have the class
        // matching its type, or the casts below throw ClassCastException.
        switch (config.type) {
            case STD_PREDICTION:
            case STD_FORECAST:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
                return new PredictionEndpointHandler((PredictionEndpointConfig) config);
            case CUSTOM_PREDICTION:
                // Python and R custom prediction use the same handler class with different config
                // types.
                return new CustomPredictionEndpointHandler((CustomPythonPredictionEndpointConfig) config);
            case CUSTOM_R_PREDICTION:
                return new CustomPredictionEndpointHandler((CustomRPredictionEndpointConfig) config);
            case PY_FUNCTION:
                return new PyFunctionEndpointHandler((PyFunctionEndpointConfig) config);
            case R_FUNCTION:
                return new RFunctionEndpointHandler((RFunctionEndpointConfig) config);
            case SQL_QUERY:
                return new SQLQueryEndpointHandler((SQLQueryEndpointConfig) config);
            case DATASETS_LOOKUP:
                return new DatasetsLookupEndpointHandler((DatasetsLookupEndpointConfig) config);
            default:
                throw new IllegalArgumentException("Unsupported endpoint type " + config.type);
        }
    }
}
