/*
 * Carries one page back to the caller: column labels with their JDBC type names, each row as
 * strings, or an update count.
 */
package com.daltetra.dip.queries;

import java.util.ArrayList;
import java.util.List;

/** One page of a query's result; a failed query only sets errorMessage. */
public class QueryRunResult {
    public String errorMessage;
    public List<ScriptRunResultColumn> columns = new ArrayList<>();
    public List<String[]> rows = new ArrayList<>();
    /**
     * Set only for statements without a result set; stays 0 for queries.
     */
    public long updatedRows;

    public static class ScriptRunResultColumn {
        public String name;
        public String type;

        public ScriptRunResultColumn(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
