package com.daltetra.lambda.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL query and dataset lookup endpoints on the machine's PostgreSQL and MariaDB. */
public class SQLEndpointsTest {
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String T = "sqlep_" + ProcessHandle.current().pid();
    static final String KEY = "sql-test-key";
    static TestServer s;

    static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url, url == PG ? "postgres" : "root", ""); Statement st = c.createStatement()) {
            for (String q : statements) {
                st.execute(q);
            }
        }
    }

    static String nameInDb(int id) throws Exception {
        try (Connection c = DriverManager.getConnection(PG, "postgres", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM " + T + " WHERE id = " + id)) {
            rs.next();
            return rs.getString(1);
        }
    }

    static String query(String sql, String params, int maxResults, boolean postCommit) {
        return "{\"query\": \"" + sql + "\", \"inputParameters\": [" + params + "], \"maxResults\": " + maxResults
                + ", \"postCommit\": " + postCommit + "}";
    }

    static String ep(String id, String connection, String... queries) {
        return "{\"id\": \"" + id + "\", \"type\": \"SQL_QUERY\", \"connection\": \"" + connection + "\", \"queries\": ["
                + String.join(",", queries) + "]}";
    }

    static String lookup(String id, String connection, String keys, String columns) {
        return "{\"id\": \"" + id + "\", \"type\": \"DATASETS_LOOKUP\", \"connection\": \"" + connection + "\", \"table\": \"" + T
                + "\", \"keyColumns\": [" + keys + "], \"columns\": [" + columns + "]}";
    }

    @BeforeAll
    static void start() throws Exception {
        for (String url : new String[] {PG, MARIA}) {
            sql(url, "DROP TABLE IF EXISTS " + T, "CREATE TABLE " + T + " (id INT PRIMARY KEY, name VARCHAR(20), score DOUBLE PRECISION)",
                    "INSERT INTO " + T + " VALUES (1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5)");
        }
        sql(PG, "INSERT INTO " + T + " VALUES (4, 'd', 4.5)");
        s = TestServer.start();
        Files.writeString(new File(s.home, "config/connections.json").toPath(),
                "{\"pg\": {\"type\": \"PostgreSQL\", \"host\": \"127.0.0.1\", \"port\": 5432, \"database\": \"test\", \"user\": \"postgres\"},"
                + "\"maria\": {\"type\": \"MySQL\", \"host\": \"127.0.0.1\", \"port\": 3306, \"database\": \"test\", \"user\": \"root\", \"password\": \"\"}}");
        String select = "SELECT id, name FROM " + T + " WHERE id >= ? ORDER BY id";
        String endpoints = String.join(",",
                ep("sel", "pg", query(select, "{\"name\": \"minId\"}", 2, false)),
                ep("msel", "maria", query(select, "{\"name\": \"minId\"}", 0, false)),
                ep("upd", "pg", query("UPDATE " + T + " SET name = ? WHERE id = ?", "{\"name\": \"name\"}, {\"name\": \"id\"}", 0, true)),
                ep("fail", "pg", query("SELECT 10 / ? AS q", "{\"name\": \"d\"}", 0, false),
                        query("UPDATE " + T + " SET name = 'never' WHERE id = 3", "", 0, true)),
                lookup("lk", "pg", "\"id\"", "\"name\", \"score\""),
                lookup("mlk", "maria", "\"id\", \"name\"", "\"score\""));
        File gen = Files.createTempDirectory("sqlgen").toFile();
        Files.writeString(new File(gen, "service.json").toPath(), "{\"authMethod\": \"API_KEYS\", \"authRealm\": {\"queryKeys\": [{\"key\": \""
                + KEY + "\"}]}, \"endpoints\": [" + endpoints + "]}");
        s.deployService("sqlsvc", gen);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
        sql(PG, "DROP TABLE IF EXISTS " + T);
        sql(MARIA, "DROP TABLE IF EXISTS " + T);
    }

    static JsonArray rows(TestServer.Resp r) {
        assertEquals(200, r.code, r.body);
        return r.json().getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("rows");
    }

    @Test
    void selectWithParametersOnBothDatabases() throws Exception {
        // POST on PostgreSQL, capped by maxResults; GET on MariaDB, with the query string typed.
        assertEquals("[[\"2\",\"b\"],[\"3\",\"c\"]]", rows(s.post("/public/api/v1/sqlsvc/sel/query", "{\"minId\": 2}", KEY)).toString());
        assertEquals("[[\"1\",\"a\"],[\"2\",\"b\"]]", rows(s.post("/public/api/v1/sqlsvc/sel/query", "{\"minId\": 1}", KEY)).toString());
        assertEquals("[[\"3\",\"c\"]]", rows(s.get("/public/api/v1/sqlsvc/msel/query?minId=3", KEY)).toString());
        assertEquals(403, s.post("/public/api/v1/sqlsvc/sel/query", "{\"minId\": 2}", "wrong-key").code);
        assertEquals(400, s.post("/public/api/v1/sqlsvc/sel/query", "{\"minId\": [2]}", KEY).code);
    }

    @Test
    void updateWithPostCommitIsSeenByOthers() throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/upd/query", "{\"id\": 4, \"name\": \"dd\"}", KEY);
        assertEquals(200, r.code, r.body);
        assertEquals(1, r.json().getAsJsonArray("results").get(0).getAsJsonObject().get("updatedRows").getAsInt());
        assertEquals("dd", nameInDb(4));
    }

    @Test
    void failingQueryStopsTheRestAndLeavesTheConnectionUsable() throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/fail/query", "{\"d\": 0}", KEY);
        assertEquals(500, r.code);
        assertTrue(r.json().get("message").getAsString().contains("division by zero"), r.body);
        assertEquals("c", nameInDb(3));
        // The pooled connection serves the next call, after its failed transaction was rolled back.
        assertEquals("[[\"5\"]]", rows(s.post("/public/api/v1/sqlsvc/fail/query", "{\"d\": 2}", KEY)).toString());
    }

    @Test
    void lookupOfPresentAndMissingKeys() throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/lk/lookup", "{\"data\": {\"id\": 2}}", KEY);
        assertEquals(200, r.code, r.body);
        JsonObject result = r.json().getAsJsonObject("result");
        assertTrue(result.get("found").getAsBoolean());
        assertEquals("{\"name\":\"b\",\"score\":2.5}", result.get("data").toString());
        assertEquals("lk", r.json().getAsJsonObject("apiContext").get("endpointId").getAsString());
        r = s.post("/public/api/v1/sqlsvc/lk/lookup", "{\"data\": {\"id\": 9}}", KEY);
        assertFalse(r.json().getAsJsonObject("result").get("found").getAsBoolean(), r.body);
        r = s.get("/public/api/v1/sqlsvc/lk/lookup-simple?id=3", KEY);
        assertEquals("c", r.json().getAsJsonObject("result").getAsJsonObject("data").get("name").getAsString(), r.body);
    }

    @Test
    void lookupMultiOnTwoKeyColumns() throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/mlk/lookup-multi", "{\"items\": [{\"data\": {\"id\": 1, \"name\": \"a\"}},"
                + "{\"data\": {\"id\": 2, \"name\": \"x\"}}, {\"data\": {\"id\": 3, \"name\": \"c\"}}]}", KEY);
        assertEquals(200, r.code, r.body);
        assertEquals("[{\"found\":true,\"data\":{\"score\":1.5}},{\"found\":false},{\"found\":true,\"data\":{\"score\":3.5}}]",
                r.json().getAsJsonArray("results").toString());
    }

    @Test
    void lookupRefusesQueriesWithoutKeyOrData() throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/mlk/lookup", "{\"data\": {\"id\": 1}}", KEY);
        assertEquals(400, r.code);
        assertTrue(r.json().get("message").getAsString().contains("'name'"), r.body);
        assertEquals(400, s.post("/public/api/v1/sqlsvc/lk/lookup", "{\"id\": 1}", KEY).code);
        assertEquals(400, s.post("/public/api/v1/sqlsvc/lk/lookup-multi", "{\"items\": [{\"data\": {\"id\": 1}}, {}]}", KEY).code);
    }
}
