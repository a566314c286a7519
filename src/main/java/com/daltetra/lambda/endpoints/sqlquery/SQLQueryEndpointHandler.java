/*
 * Serves an API endpoint that runs a configured list of SQL queries, binding parameters taken by
 * name from a JSON input, and returns each query's columns, string rows and update count. The
 * constructor resolves the auth context and connection data once, and init must then tune the
 * connection pool before run is called. Each run borrows one pooled connection for all its
 * queries, runs them in configuration order, commits after those flagged postCommit and returns
 * the connection, whose passivation rolls back anything left uncommitted. Once processing starts,
 * the request is audited in a finally block whether it succeeds or fails, and destroy closes the
 * pool.
 */
package com.daltetra.lambda.endpoints.sqlquery;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.ResponseElements;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.springframework.beans.factory.annotation.Autowired;

public class SQLQueryEndpointHandler extends LambdaEndpointHandler<SQLQueryEndpointConfig> {
    
    @Autowired
    private PasswordEncryptionService cryptoService;
    
    /**
     * Resolved once in the constructor; each SQLQueryRuntime gets it, and validation uses its
     * dialect to build the probe query.
     */
    private final SQLConnectionProvider.SQLConnectionData connData;
    /**
     * A test context on the dev lambda server and an empty one otherwise; it is used both to
     * resolve connection data and to open every pooled connection.
     */
    private final AuthCtx user;

    public SQLQueryEndpointHandler(SQLQueryEndpointConfig config) throws IOException, SQLException, DKUSecurityException {
        super(config);
        // Fills the @Autowired fields by hand, since Spring only injects beans it manages; without
        // this call cryptoService stays null.
        SpringUtils.getInstance().autowire(this);
        if (ApplicationConfigurator.isDevLambdaServer()) {
            this.user = DSSAuthCtx.forUserTestsWithLambdaDevServer();
        } else {
            this.user = DSSAuthCtx.newNone();
        }

        // Any failure here propagates out of the constructor, so no handler exists without
        // connection data.
        connData = SQLConnectionProvider.getConnectionData_NT(user, null, config.connection);
    }

    @Override
    public final void init(ServiceGenContext context) throws Exception {
        super.init(context);

        assert(this.lmContext != null);
        // FIFO lending hands out the longest-idle connection first, so borrowing rotates through
        // every idle connection rather than reusing the most recent one.
        connectionsPool.setLifo(false);
        // No check on borrow or return; with testWhileIdle, validateObject runs only on idle
        // connections during eviction runs, so a connection that breaks between runs can still be
        // lent.
        connectionsPool.setTestOnBorrow(false);
        connectionsPool.setTestOnReturn(false);
        connectionsPool.setTestWhileIdle(true);
        // Once maxActive connections are borrowed, borrowObject makes the caller wait for one to
        // be returned instead of failing.
        connectionsPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        // Idle connections older than connectionsEvictionTimeMS are closed by the evictor, which
        // runs every evictionIntervalMS.
        connectionsPool.setMinEvictableIdleTimeMillis(serverEndpointConfig.sql.connectionsEvictionTimeMS);
        connectionsPool.setTimeBetweenEvictionRunsMillis(serverEndpointConfig.sql.evictionIntervalMS);
        connectionsPool.setMaxActive(serverEndpointConfig.sql.maxPooledConnections);
    }

    @Override
    public synchronized void destroy() {
        logger.info("Destroy endpoint");
        try {
            connectionsPool.close();
        } catch (Exception e) {
            logger.error("Failed to destroy endpoint", e);
        }
    }

    /**
     * Name and type are copied unchanged from each column of the runtime's result.
     */
    public static class QueryResultColumn {
        public String name;
        public String type;

        public QueryResultColumn(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Rows are the String arrays returned by the runtime, so values reach the caller as text;
     * updatedRows holds the runtime's update count.
     */
    public static class QueryResult {
        public List<QueryResultColumn> columns = new ArrayList<>();
        public List<Object[]> rows = new ArrayList<>();
        public long updatedRows;
    }

    /**
     * Holds one entry per query, in the order of config.queries.
     */
    public static class QueriesResult {
        public List<QueryResult> results = new ArrayList<>();
        public ResponseElements.Context apiContext;
    }

    /**
     * Maps each parameter by name: for input {"id": 3, "name": "a"} and parameters [id, name,
     * other], the bound values are [3 as a Number, "a", null].
     */
    public QueriesResult run(JsonObject input, ServiceManager.RefcountedEndpoint re) throws Exception {
        QueriesResult ret = new QueriesResult();
        ret.apiContext = newContext();

        // Marked before any work, so failed requests are counted too.
        APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "requests").mark();

        Exception error = null;
        try (DSSMetrics.TimeCtx ctx = APINodeMetrics.endpointTimeCtx(context.getServiceId(), config.id, "totalProcessing")) {
            // Borrowed inside the timer, so time spent waiting for a free connection counts toward
            // totalProcessing.
            SQLConnectionProvider.SQLConnectionWrapper wrapper = this.connectionsPool.borrowObject();
            try {
                for (SQLQueryEndpointConfig.SQLQueryEndpointQuery eq : config.queries) {
                    List<Object> paramValues = new ArrayList<>();
                    for (SQLQueryEndpointConfig.SQLQueryEndpointParam queryParam : eq.inputParameters) {
                        // An absent key binds null, but an explicit JSON null is a JsonNull rather
                        // than a JsonPrimitive and is rejected below.
                        JsonElement value = input.get(queryParam.name);
                        if (value == null) {
                            paramValues.add(null);
                        } else {
                            if (value instanceof JsonPrimitive jp) {
                                if (jp.isNumber()) {
                                    paramValues.add(jp.getAsNumber());
                                } else if (jp.isBoolean()) {
                                    paramValues.add(jp.getAsBoolean());
                                } else {
                                    paramValues.add(jp.getAsString());
                                }
                            } else {
                                // Arrays and objects abort the whole request; queries that already
                                // ran with postCommit stay committed.
                                throw new IllegalArgumentException("Bad value kind for parameter " + queryParam.name);
                            }
                        }
                    }

                    QueryParams queryParams = new QueryParams();
                    queryParams.sql = eq.query;
                    SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, paramValues, connData, wrapper, user, null);
                    logger.info("Run query " + queryParams.sql + "\nwith params " + JSON.log(paramValues));
                    try {
                        runtime.init(eq.maxResults);
                        // A maxResults of zero or less means no limit, so getPage asks for
                        // Integer.MAX_VALUE rows; with maxResults 100 it asks for the first 100.
                        QueryRunResult qrr = runtime.getPage(0, eq.maxResults > 0 ? eq.maxResults : Integer.MAX_VALUE, null);
                        // The runtime reports failures through errorMessage, so this turns them
                        // into an exception, which fails the request and reaches the audit.
                        if (qrr.errorMessage != null) {
                            throw new SQLException("Query failed: " + qrr.errorMessage);
                        }
                        QueryResult qr = new QueryResult();
                        for (QueryRunResult.ScriptRunResultColumn origColumn : qrr.columns) {
                            qr.columns.add(new QueryResultColumn(origColumn.name, origColumn.type));
                        }
                        for (String[] origRow : qrr.rows) {
                            qr.rows.add(origRow);
                        }
                        qr.updatedRows = qrr.updatedRows;
                        ret.results.add(qr);
                    } finally {
                        // Runs even when the query fails, so every runtime created is closed.
                        runtime.close(false, false);
                    }
                    // Without this flag, changes stay in the open transaction until a later
                    // postCommit query commits them, or are rolled back when the connection is
                    // returned; for queries [insert A, insert B with postCommit] both inserts
                    // commit together.
                    if (eq.postCommit) {
                        logger.debug("Committing as requested by query");
                        wrapper.commit();
                    }
                }
                // Counted only after every query has succeeded.
                APINodeMetrics.endpointMeter(context.getServiceId(), config.id, "successRequests").mark();
            } finally {
                // Returning the connection runs passivateObject, which rolls back anything
                // uncommitted.
                this.connectionsPool.returnObject(wrapper);
            }
        } catch (Exception exc) {
            // Kept for the audit, then rethrown unchanged.
            error = exc;
            throw exc;
        } finally {
            // Audits even on failure; ret may then hold the results of the queries that finished
            // before the error.
            audit(re, input, ret, ret.apiContext, error);
        }
        return ret;
    }

    /**
     * Audit errors are logged and swallowed so they never replace the request's own result or
     * exception.
     */
    private void audit(ServiceManager.RefcountedEndpoint re, JsonObject input, QueriesResult ret, ResponseElements.Context apiContext, Exception error) {
        try {
            createEvent(
                    re,
                    logger,
                    input,
                    createResult(JSON.toJsonArray(ret.results)),
                    error,
                    JSON.json(ret),
                    JSON.json(apiContext)).ifPresent(AuditTrailService.EmittableAuditObj::emit);
        } catch (Exception e) {
            logger.warn("failed to log queries", e);
        }
    }

    @Override
    protected String getMessageType() {
        return "sql-query";
    }

    @Override
    protected String getQueryType() {
        return "sql-query";
    }

    /**
     * Declared above connectionsPool because field initializers run in textual order; the pool's
     * constructor receives this factory.
     */
    private final PoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper> connectionFactory =
            new BasePoolableObjectFactory<SQLConnectionProvider.SQLConnectionWrapper>() {

                @Override
                public SQLConnectionProvider.SQLConnectionWrapper makeObject() throws Exception {
                    logger.info("Creating a new SQL connection");
                    // Each new pooled connection is opened with the endpoint's connection config
                    // and the same auth context.
                    return SQLConnectionProvider.newConnection(config.connection, user, null);
                }

                @Override
                public void activateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
                    logger.debug("Activate SQLServer connection");
                }

                @Override
                public void destroyObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
                    logger.debug("Destroy SQL connection");
                    // Called by the pool when it drops a connection, such as after a failed
                    // validation or on close.
                    connection.close();
                }

                @Override
                public void passivateObject(SQLConnectionProvider.SQLConnectionWrapper connection) throws Exception {
                    logger.debug("Passivate SQL connection");
                    // What no postCommit query committed is rolled back, so no transaction stays open in the pool.
                    connection.getConnection().rollback();
                }

                @Override
                public boolean validateObject(SQLConnectionProvider.SQLConnectionWrapper connection) {
                    logger.debug("Validate SQL connection");
                    ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
                    SelectQueryBuilder qb = new SelectQueryBuilder();
                    qb.select(ef.cst(1));
                    String select1 = qb.toSQL(connData.getDialect());
                    try (Statement statement = connection.createStatement()) {
                        statement.execute(select1);
                    } catch (SQLException e) {
                        logger.info("SQL connection is not functional, dropping it", e);
                        return false;
                    }
                    return true;
                }
            };

    private GenericObjectPool<SQLConnectionProvider.SQLConnectionWrapper> connectionsPool = new GenericObjectPool<>(connectionFactory);

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.custPredEPH");
}
