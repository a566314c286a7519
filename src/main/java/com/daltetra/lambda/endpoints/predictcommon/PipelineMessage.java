/*
 * Carries one prediction request through the pipeline. The constructor builds one table row per
 * item from its features, flattening each JSON value to a string cell, and marks every item as
 * scorable. Enrichment adds columns and records their SQL types. rowAsJson turns a row back into
 * JSON, restoring the original value of unchanged features and typing the other cells.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request through a prediction pipeline: the items, and their features as a table with one
 * row per item, which enrichment and preparation change before scoring.
 */
public class PipelineMessage {
    /**
     * Assigned as given. Index i here matches row i of table and entry i of
     * prePredictIgnoreReasons.
     */
    public final List<MultiplePredictionQuery.Item> itemsToPredict;
    /** One per item; null when the item is to be scored. */
    public final List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>();
    public final MemTable table = new MemTable();
    /** SQL types of the columns added by enrichment. */
    public final Map<String, Integer> columnsSQLTypes = new HashMap<>();
    public QueryAPIKey apiKey;
    public JsonObject explanations;
    public JsonObject pyPredictionAdvancedOptions;

    public PipelineMessage(List<MultiplePredictionQuery.Item> items) {
        this.itemsToPredict = items;
        for (MultiplePredictionQuery.Item item : items) {
            // A null item or one without features rejects the whole request with
            // IllegalArgumentException.
            if (item == null || item.features == null) {
                throw new IllegalArgumentException("'features' is required in each item");
            }
            MemRow row = table.newRow();
            for (Map.Entry<String, JsonElement> e : item.features.entrySet()) {
                JsonElement v = e.getValue();
                // A JSON null leaves the cell unset. Strings, numbers and booleans become their
                // text, so 3.5 becomes "3.5", and objects and arrays become their JSON text.
                String cell = v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
                row.set(table.getOrCreateColumn(e.getKey()), cell);
            }
            // One null entry per item, so this list's length always equals the number of items.
            prePredictIgnoreReasons.add(null);
        }
    }

    /**
     * Row i as JSON. A cell keeps the JSON value of the item's feature while it is unchanged;
     * otherwise it is typed from its SQL type or from the schema, else it stays a string.
     */
    public JsonObject rowAsJson(int i, Map<String, SchemaColumn> schema) throws Exception {
        JsonObject ret = new JsonObject();
        JsonObject features = itemsToPredict.get(i).features;
        for (MemColumn col : table.columnsList) {
            String name = col.getName();
            String cell = table.rows.get(i).get(col);
            // Columns added by enrichment have no original feature and fall through to the SQL or
            // schema branches.
            JsonElement original = features.get(name);
            Integer sqlType = columnsSQLTypes.get(name);
            SchemaColumn sc = schema == null ? null : schema.get(name);
            // Unset cells are left out, so a feature sent as JSON null is absent from the output.
            if (cell == null) {
                continue;
            } else if (original != null && cell.equals(original.isJsonPrimitive() ? original.getAsString() : original.toString())) {
                ret.add(name, original);
            } else if (sqlType != null) {
                // A Number or Boolean result is emitted typed, a null result becomes JSON null,
                // and anything else is emitted as the cell text.
                Object v = EndpointUtils.getSQLValue(cell, sqlType);
                ret.add(name, v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean
                        ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(cell));
            } else if (sc != null && sc.type != null && sc.type.matches("tinyint|smallint|int|bigint|float|double")
                    && cell.matches("-?[0-9.]+([eE][-+]?[0-9]+)?")) {
                ret.addProperty(name, Double.parseDouble(cell));
            } else {
                ret.addProperty(name, cell);
            }
        }
        return ret;
    }
}
