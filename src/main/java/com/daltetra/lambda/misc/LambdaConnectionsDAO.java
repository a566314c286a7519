/*
 * Looks up one named SQL connection by parsing the connections file afresh on each call and
 * converting that member into ConnectionParams.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The SQL connections that endpoints name, read from $DKU_LAMBDA_HOME/config/connections.json: an
 * object whose members are the connections by name.
 */
public class LambdaConnectionsDAO {
    /**
     * Injected by Spring: getConnection needs it to find the config folder, so instances must come
     * from the container.
     */
    @Autowired
    private LambdaContext lambdaContext;

    public static class ConnectionParams {
        /** PostgreSQL or MySQL */
        public String type;
        public String host;
        public int port;
        public String database;
        public String user;
        public String password;
    }

    /** Read on each call, so an edited file needs no restart. */
    public ConnectionParams getConnection(String name) throws IOException {
        File file = lambdaContext.getFile("config", "connections.json");
        // A missing file, or a path that is not a regular file, counts as a file without
        // connections, so both end in the same NoSuchElementException below.
        JsonObject all = file.isFile() ? JSON.parseFile(file, JsonObject.class) : null;
        if (all == null || !all.has(name)) {
            throw new NoSuchElementException("Connection not found: " + name);
        }
        return JSON.parse(all.get(name), ConnectionParams.class);
    }
}
