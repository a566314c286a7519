/*
 * Holds the connection name, table and column lists of a lookup endpoint. Both lists start empty,
 * so a member left out of the config reads as an empty list.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** A DATASETS_LOOKUP endpoint: rows of a table of a connection of connections.json, by key. */
public class DatasetsLookupEndpointConfig extends LambdaEndpointConfig {
    public String connection;
    /** Table name, optionally schema-qualified. */
    public String table;
    /** Columns that a query's data must all give, matched for equality. */
    public List<String> keyColumns = new ArrayList<>();
    /** Columns returned for a found row. */
    public List<String> columns = new ArrayList<>();
}
