/*
 * Holds the SQL text that SQLQueryRuntime.init prepares as a statement.
 */
package com.daltetra.dip.queries;

public class QueryParams {
    public String sql;
}
