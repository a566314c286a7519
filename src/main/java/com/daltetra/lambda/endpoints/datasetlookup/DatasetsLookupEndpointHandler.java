/*
 * Answers key lookups against a SQL table. The constructor renders, once, a select of the
 * configured columns with one equality parameter per key column, in the connection's dialect.
 * Single and multiple lookups both go through run, which converts every query's keys before
 * opening a connection, binds each key set into the same prepared statement and records one result
 * per query. Each call produces metrics and an audit event, and on failure the event carries the
 * results gathered so far.
 */
package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a DATASETS_LOOKUP endpoint: each query's data gives the key columns, matched with a
 * parameterised select on the endpoint's table; the first matching row's columns are returned.
 */
public class DatasetsLookupEndpointHandler extends LambdaEndpointHandler<DatasetsLookupEndpointConfig> {
    /**
     * Parameter order follows config.keyColumns, and keyValues follows the same order when
     * binding.
     */
    private final String sql;

    public DatasetsLookupEndpointHandler(DatasetsLookupEndpointConfig config) {
        super(config);
        ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
        SelectQueryBuilder qb = new SelectQueryBuilder().from(config.table);
        config.columns.forEach(c -> qb.select(ef.column(c)));
        config.keyColumns.forEach(k -> qb.where(ef.eqParam(k)));
        try {
            // The dialect is read from the connection without a user context; an unreadable
            // connection makes the handler fail to build.
            sql = qb.toSQL(SQLConnectionProvider.getConnectionData_NT(DSSAuthCtx.newNone(), null, config.connection).getDialect());
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read connection " + config.connection, e);
        }
    }

    public LookupModel.SingleLookupResponse lookupSimple(LookupModel.SingleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
        LookupModel.SingleLookupResponse ret = new LookupModel.SingleLookupResponse();
        ret.apiContext = newContext();
        List<LookupModel.LookupResult> results = new ArrayList<>();
        run(List.of(query), results, ret.timing, re, JSON.toJsonObject(query), ret, ret.apiContext);
        // On success, run added exactly one result for the one query, so index 0 exists; on
        // failure, run throws before this line.
        ret.result = results.get(0);
        return ret;
    }

    public LookupModel.MultipleLookupResponse lookupMulti(LookupModel.MultipleLookupQuery query, ServiceManager.RefcountedEndpoint re) throws Exception {
        LookupModel.MultipleLookupResponse ret = new LookupModel.MultipleLookupResponse();
        ret.apiContext = newContext();
        run(query.items, ret.results, ret.timing, re, JSON.toJsonObject(query), ret, ret.apiContext);
        return ret;
    }

    private void run(List<LookupModel.SingleLookupQuery> queries, List<LookupModel.LookupResult> results, LookupModel.Timing timing,
                     ServiceManager.RefcountedEndpoint re, JsonObject input, Object reply, ResponseElements.Context apiContext) throws Exception {
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();
        Exception error = null;
        try (DSSMetrics.TimeCtx ctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
            List<List<Object>> keys = new ArrayList<>();
            for (LookupModel.SingleLookupQuery query : queries) {
                // All keys are checked first, so a bad item fails the call before a connection is
                // opened.
                keys.add(keyValues(query));
            }
            long start = System.nanoTime();
            SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(config.connection, DSSAuthCtx.newNone(), null);
            long connected = System.nanoTime();
            // wait holds the connection time in microseconds, and lookup holds the statement time
            // from connection to the last result.
            timing.wait = (connected - start) / 1000;
            try (PreparedStatement st = conn.prepareStatement(sql)) {
                for (List<Object> key : keys) {
                    for (int i = 0; i < key.size(); i++) {
                        // JDBC parameters are 1-based, so key column 0 binds to parameter 1.
                        st.setObject(i + 1, key.get(i));
                    }
                    results.add(lookup(st));
                }
            } finally {
                // The connection is closed even when preparing or a query fails; the statement
                // closes first through try-with-resources.
                conn.close();
            }
            timing.lookup = (System.nanoTime() - connected) / 1000;
            APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests").mark();
        } catch (Exception e) {
            // Kept so that the audit event in the finally block records the failure before it
            // propagates.
            error = e;
            throw e;
        } finally {
            try {
                // The audit runs after success or failure; its own failures are logged and never
                // replace the lookup's outcome or exception.
                createEvent(re, logger, input, createResult(JSON.toJsonArray(results)), error, JSON.json(reply), JSON.json(apiContext))
                        .ifPresent(AuditTrailService.EmittableAuditObj::emit);
            } catch (Exception e) {
                logger.warn("failed to log lookup", e);
            }
        }
    }

    private List<Object> keyValues(LookupModel.SingleLookupQuery query) {
        if (query == null || query.data == null) {
            throw new IllegalArgumentException("'data' is required");
        }
        List<Object> ret = new ArrayList<>();
        for (String key : config.keyColumns) {
            JsonElement value = query.data.get(key);
            // A missing key, JSON null, object or array is refused; for example, {"id": [1]} fails
            // for key column id.
            if (value == null || !value.isJsonPrimitive()) {
                throw new IllegalArgumentException("Missing or non-scalar value for key column '" + key + "'");
            }
            ret.add(SQLQueryRuntime.toJdbcValue(value));
        }
        return ret;
    }

    private LookupModel.LookupResult lookup(PreparedStatement st) throws Exception {
        LookupModel.LookupResult ret = new LookupModel.LookupResult();
        try (ResultSet rs = st.executeQuery()) {
            // Only the first matching row is read; with no match, found keeps its default and data
            // stays unset.
            if (rs.next()) {
                ret.found = true;
                ret.data = new JsonObject();
                for (int i = 0; i < config.columns.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    // Numbers and booleans keep their JSON type; any other non-null value is read
                    // again as text with getString, and SQL NULL becomes JSON null.
                    if (v instanceof Number) {
                        ret.data.addProperty(config.columns.get(i), (Number) v);
                    } else if (v instanceof Boolean) {
                        ret.data.addProperty(config.columns.get(i), (Boolean) v);
                    } else {
                        ret.data.addProperty(config.columns.get(i), v == null ? null : rs.getString(i + 1));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected String getMessageType() {
        return "dataset-lookup";
    }

    @Override
    protected String getQueryType() {
        return "dataset-lookup";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.lookup");
}
