/*
 * Holds the connection and the ordered list of queries of a SQL endpoint, each with its bound
 * parameters, a result cap and a commit flag.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** A SQL_QUERY endpoint: queries run in order on a connection of connections.json. */
public class SQLQueryEndpointConfig extends LambdaEndpointConfig {
    public String connection;
    public List<SQLQueryEndpointQuery> queries = new ArrayList<>();

    public static class SQLQueryEndpointParam {
        /** Member of the request whose value is bound to the query's next '?'. */
        public String name;
    }

    public static class SQLQueryEndpointQuery {
        public String query;
        /**
         * Order matters: the first entry binds the first '?', the second entry the next one.
         */
        public List<SQLQueryEndpointParam> inputParameters = new ArrayList<>();
        public int maxResults;
        public boolean postCommit;
    }
}
