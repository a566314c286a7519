/*
 * Drives one prepared statement through its life. The constructor stores the query, its values and
 * the connection wrapper. init prepares the statement and binds the values, getPage executes it
 * and copies a window of rows into a QueryRunResult, and close releases the statement and
 * optionally commits and closes the connection. init must run before getPage, since statement is
 * null until then, and each getPage call executes the statement again.
 */
package com.daltetra.dip.queries;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/** Runs one SQL statement on a connection, with its values bound as JDBC parameters. */
public class SQLQueryRuntime {
    private final QueryParams queryParams;
    private final List<Object> params;
    private final SQLConnectionProvider.SQLConnectionWrapper wrapper;
    /**
     * Null until init; close skips closing it while it is still null.
     */
    private PreparedStatement statement;

    /**
     * connData, authCtx and the last argument are accepted but not stored.
     */
    public SQLQueryRuntime(QueryParams queryParams, List<Object> params, SQLConnectionProvider.SQLConnectionData connData,
                           SQLConnectionProvider.SQLConnectionWrapper wrapper, AuthCtx authCtx, Object unused) {
        this.queryParams = queryParams;
        this.params = params;
        this.wrapper = wrapper;
    }

    /** A maxResults of zero or less sets no cap. */
    public void init(int maxResults) throws SQLException {
        statement = wrapper.prepareStatement(queryParams.sql);
        if (maxResults > 0) {
            statement.setMaxRows(maxResults);
        }
        // JDBC parameters are 1-based, so list index 0 binds to the first placeholder.
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, toJdbcValue(params.get(i)));
        }
    }

    /** JSON numbers are bound as long when integral, as double otherwise; other JSON scalars as boolean or string. */
    public static Object toJdbcValue(Object value) {
        if (value instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) value;
            value = p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
        }
        if (value instanceof Number) {
            // Going through the decimal string decides exactness. For example, 42 and 42.0 both
            // give long 42, while 1.5 makes longValueExact throw and is bound as double 1.5. A
            // value too large for long, such as 1e30, also falls back to double.
            BigDecimal d = new BigDecimal(value.toString());
            try {
                return d.longValueExact();
            } catch (ArithmeticException e) {
                return d.doubleValue();
            }
        }
        // Strings, booleans, null and other objects pass through unchanged.
        return value;
    }

    /**
     * Runs the statement and reads rows [offset, offset + limit). A database error is reported in
     * the result and rolls the connection's transaction back, so that the connection stays usable.
     */
    public QueryRunResult getPage(int offset, int limit, Object unused) throws SQLException {
        QueryRunResult ret = new QueryRunResult();
        try {
            if (statement.execute()) {
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        ret.columns.add(new QueryRunResult.ScriptRunResultColumn(md.getColumnLabel(c), md.getColumnTypeName(c)));
                    }
                    // Rows before offset are read and dropped, because the result set is walked
                    // forward only. The long cast keeps offset + limit from overflowing int. For
                    // example, offset 10 with limit 5 reads rows 0 to 14 and keeps 10 to 14,
                    // unless setMaxRows stopped the set earlier.
                    for (int r = 0; r < offset + (long) limit && rs.next(); r++) {
                        if (r < offset) {
                            continue;
                        }
                        String[] row = new String[md.getColumnCount()];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = rs.getString(c + 1);
                        }
                        ret.rows.add(row);
                    }
                }
            } else {
                // getUpdateCount returns -1 when there is no count, which is clamped to 0.
                ret.updatedRows = Math.max(statement.getUpdateCount(), 0);
            }
        } catch (SQLException e) {
            // Columns and rows read before the error stay in the result next to errorMessage. If
            // the rollback itself fails, that SQLException leaves the method.
            ret.errorMessage = e.getMessage();
            wrapper.getConnection().rollback();
        }
        return ret;
    }

    /**
     * Steps run in order: the statement is closed, then the commit is made, then the connection is
     * closed, so commit and closeConnection together still commit before closing.
     */
    public void close(boolean commit, boolean closeConnection) throws SQLException {
        if (statement != null) {
            statement.close();
        }
        if (commit) {
            wrapper.commit();
        }
        if (closeConnection) {
            wrapper.close();
        }
    }
}
