/*
 * Config of a standard prediction endpoint. It gives the model folder it serves, how the saved
 * model is handled and whether it runs in Java. It also lists the SQL tables whose columns enrich
 * each item, with flags to audit or return the enriched data.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;

import java.util.ArrayList;
import java.util.List;

public class PredictionEndpointConfig extends LambdaEndpointConfig {
    /** Folder of the generation's model, as the generation names it. */
    public String modelId;
    /**
     * INTERNAL handling unless the config names another.
     */
    public SavedModelType savedModelType = new SavedModelType();
    public MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle;
    public boolean useJava;
    public List<SQLEnrichSettings> sqlEnrichers = new ArrayList<>();
    public boolean auditPostEnrichData;
    public boolean returnPostEnrichData;

    public enum SavedModelHandlingType {
        INTERNAL,
        EXTERNAL_MLFLOW,
        PYTHON_AGENT,
        PLUGIN_AGENT,
        TOOLS_USING_AGENT,
        STRUCTURED_AGENT,
        LLM_GENERIC,
        RETRIEVAL_AUGMENTED_LLM
    }

    public static class SavedModelType {
        public SavedModelHandlingType savedModelHandlingType = SavedModelHandlingType.INTERNAL;
    }

    /** Left join of the items with a table of a connection of connections.json. */
    public static class SQLEnrichSettings {
        public String connection;
        /** Table name, optionally schema-qualified. */
        public String table;
        /**
         * e.g. a key with column cust_id and dbColumn id joins an item whose cust_id is 7 to the
         * rows whose id is 7.
         */
        public List<LookupKey> lookupKeys = new ArrayList<>();
        /** Table columns added to each item under the same names. */
        public List<String> columns = new ArrayList<>();
    }

    public static class LookupKey {
        /** Feature of the item. */
        public String column;
        /** Column of the table that must equal it. */
        public String dbColumn;
    }
}
