/*
 * Left-joins the request table against one SQL table. The constructor builds one parameterized
 * query from the configured columns, table and lookup keys. process opens a connection, prepares
 * that query and runs it once per scorable row, binding the row's key values in lookup-key order.
 * It copies the first result row into the configured columns and records each column's JDBC type
 * on the message, which rowAsJson then uses to type those cells.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the configured columns of a table to each item, from the first table row whose key columns
 * equal the item's; they stay empty when no row matches or a key is missing.
 */
public class SQLLeftJoinEnrichStep {
    private final PredictionEndpointConfig.SQLEnrichSettings settings;
    private final String sql;

    public SQLLeftJoinEnrichStep(PredictionEndpointConfig.SQLEnrichSettings settings) {
        this.settings = settings;
        List<String> conditions = new ArrayList<>();
        for (PredictionEndpointConfig.LookupKey key : settings.lookupKeys) {
            // Parameter k+1 of the statement belongs to lookupKeys[k], and process binds values in
            // that same order. For example, keys with dbColumn a and b give WHERE a = ? AND b = ?.
            conditions.add(key.dbColumn + " = ?");
        }
        this.sql = "SELECT " + String.join(", ", settings.columns) + " FROM " + settings.table
                + " WHERE " + String.join(" AND ", conditions);
    }

    public void process(PipelineMessage pm) throws Exception {
        List<MemColumn> added = new ArrayList<>();
        // The columns are created before any query runs, so skipped and unmatched rows still have
        // them, left unset.
        for (String column : settings.columns) {
            added.add(pm.table.getOrCreateColumn(column));
        }
        SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(settings.connection, DSSAuthCtx.newNone(), null);
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            rows:
            for (int i = 0; i < pm.table.rows.size(); i++) {
                MemRow row = pm.table.rows.get(i);
                // Rows already flagged as ignored, and deleted rows, never reach the database.
                if (pm.prePredictIgnoreReasons.get(i) != null || row.isDeleted()) {
                    continue;
                }
                JsonObject values = pm.rowAsJson(i, null);
                for (int k = 0; k < settings.lookupKeys.size(); k++) {
                    JsonElement v = values.get(settings.lookupKeys.get(k).column);
                    // A missing key, a JSON null, or an object or array value skips the whole row,
                    // so its added columns stay unset.
                    if (v == null || !v.isJsonPrimitive()) {
                        continue rows;
                    }
                    // Every key is rebound before each query, so no value bound for an earlier or
                    // skipped row carries over.
                    st.setObject(k + 1, SQLQueryRuntime.toJdbcValue(v));
                }
                try (ResultSet rs = st.executeQuery()) {
                    // Only the first result row is used; any further matching rows are ignored.
                    if (rs.next()) {
                        for (int j = 0; j < added.size(); j++) {
                            row.set(added.get(j), rs.getString(j + 1));
                            // The type is written again on each match, and since the query never
                            // changes, every row yields the same types.
                            pm.columnsSQLTypes.put(added.get(j).getName(), rs.getMetaData().getColumnType(j + 1));
                        }
                    }
                }
            }
        } finally {
            // Runs even when a query throws; the statement has already been closed by
            // try-with-resources.
            conn.close();
        }
    }
}
