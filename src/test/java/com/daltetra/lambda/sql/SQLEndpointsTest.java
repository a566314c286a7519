/*
 * Exercises a service's SQL query and dataset lookup endpoints against local PostgreSQL and
 * MariaDB databases. start creates the same table on both databases, writes connections.json into
 * the test server's home and deploys a service whose endpoint JSON is built by ep, query and
 * lookup. The helpers write JSON with single quotes, which become double quotes before writing or
 * sending. post checks the status and turns the reply's quotes back, so expected bodies can be
 * written with single quotes. sql reads row 4 straight from the database to check what the service
 * committed.
 */
package com.daltetra.lambda.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SQL query and dataset lookup endpoints on the machine's PostgreSQL and MariaDB. */
public class SQLEndpointsTest {
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MARIA = "jdbc:mariadb://127.0.0.1:3306/test";
    /**
     * The process id in the table name keeps parallel runs on one database apart.
     */
    static final String T = "sqlep_" + ProcessHandle.current().pid();
    static final String KEY = "sql-test-key";
    static TestServer s;

    /** Runs the statements, then answers the name of row 4. */
    static String sql(String url, String... statements) throws Exception {
        // The user is chosen by reference identity, so only the PG constant itself gets postgres
        // and any other string gets root.
        try (Connection c = DriverManager.getConnection(url, url == PG ? "postgres" : "root", "")) {
            for (String q : statements) {
                c.createStatement().execute(q);
            }
            ResultSet rs = c.createStatement().executeQuery("SELECT name FROM " + T + " WHERE id = 4");
            // Answers null when row 4 is absent, as on MariaDB, where start never inserts it.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Every quote here becomes a double quote later, so an apostrophe inside SQL text would become
     * one too.
     */
    static String ep(String id, String connection, String... queries) {
        return "{'id': '" + id + "', 'type': 'SQL_QUERY', 'connection': '" + connection + "', 'queries': [" + String.join(",", queries) + "]}";
    }

    /**
     * more is appended after the parameter list as it is, so it must be empty or begin with a
     * comma, as in ", 'maxResults': 2".
     */
    static String query(String sql, String params, String more) {
        return "{'query': '" + sql + "', 'inputParameters': [" + params + "]" + more + "}";
    }

    static String lookup(String id, String connection, String keys, String columns) {
        return "{'id': '" + id + "', 'type': 'DATASETS_LOOKUP', 'connection': '" + connection + "', 'table': '" + T
                + "', 'keyColumns': [" + keys + "], 'columns': [" + columns + "]}";
    }

    @BeforeAll
    static void start() throws Exception {
        for (String url : new String[] {PG, MARIA}) {
            sql(url, "DROP TABLE IF EXISTS " + T, "CREATE TABLE " + T + " (id INT PRIMARY KEY, name VARCHAR(20), score DOUBLE PRECISION)",
                    "INSERT INTO " + T + " VALUES (1, 'a', 1.5), (2, 'b', 2.5), (3, 'c', 3.5)");
        }
        // Only PostgreSQL gets row 4, so sql(PG) can show what upd and fail wrote, and msel from
        // id 3 sees only row 3.
        sql(PG, "INSERT INTO " + T + " VALUES (4, 'd', 4.5)");
        s = TestServer.start();
        Files.writeString(new File(s.home, "config/connections.json").toPath(),
                "{'pg': {'type': 'PostgreSQL', 'host': '127.0.0.1', 'port': 5432, 'database': 'test', 'user': 'postgres'},"
                + "'maria': {'type': 'MySQL', 'host': '127.0.0.1', 'port': 3306, 'database': 'test', 'user': 'root', 'password': ''}}".replace('\'', '"'));
        // ORDER BY id fixes which rows a cap keeps: from id 2 on PostgreSQL the rows are 2, 3 and
        // 4, and maxResults 2 keeps 2 and 3.
        String select = "SELECT id, name FROM " + T + " WHERE id >= ? ORDER BY id";
        // In fail, the first query errors when d is 0, which must stop the update after it; with d
        // 2 it answers 10 / 2 = 5.
        String endpoints = String.join(",",
                ep("sel", "pg", query(select, "{'name': 'minId'}", ", 'maxResults': 2")),
                ep("msel", "maria", query(select, "{'name': 'minId'}", "")),
                ep("upd", "pg", query("UPDATE " + T + " SET name = ? WHERE id = ?", "{'name': 'name'}, {'name': 'id'}", ", 'postCommit': true")),
                ep("fail", "pg", query("SELECT 10 / ? AS q", "{'name': 'd'}", ""),
                        query("UPDATE " + T + " SET name = ? WHERE id = 4", "{'name': 'name'}", ", 'postCommit': true")),
                lookup("lk", "pg", "'id'", "'name', 'score'"),
                lookup("mlk", "maria", "'id', 'name'", "'score'"));
        // The service accepts API keys, and KEY is its only one; post and the tests' GET calls
        // send it.
        File gen = Files.createTempDirectory("sqlgen").toFile();
        Files.writeString(new File(gen, "service.json").toPath(), ("{'authMethod': 'API_KEYS', 'authRealm': {'queryKeys': [{'key': '"
                + KEY + "'}]}, 'endpoints': [" + endpoints + "]}").replace('\'', '"'));
        s.deployService("sqlsvc", gen, "", null);
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the server first releases its pooled connections before the tables are dropped.
        s.close();
        for (String url : new String[] {PG, MARIA}) {
            try (Connection c = DriverManager.getConnection(url, url == PG ? "postgres" : "root", "")) {
                c.createStatement().execute("DROP TABLE " + T);
            }
        }
    }

    static String post(int code, String endpoint, String route, String body) throws Exception {
        // The assertion shows the body when the status differs.
        TestServer.Resp r = s.post("/public/api/v1/sqlsvc/" + endpoint + "/" + route, body.replace('\'', '"'), KEY);
        assertEquals(code, r.code, r.body);
        return r.body.replace('"', '\'');
    }

    static String rows(String body) {
        // Keeps the text from the last 'rows': up to the first "]]", e.g. [['2','b'],['3','c']]; a
        // body without rows comes back unchanged.
        return body.replaceAll(".*'rows':(\\[.*?\\]\\]).*", "$1");
    }

    @Test
    void selectWithParametersOnBothDatabases() throws Exception {
        // POST on PostgreSQL, capped by maxResults; GET on MariaDB, with the query string typed.
        assertEquals("[['2','b'],['3','c']]", rows(post(200, "sel", "query", "{'minId': 2}")));
        assertEquals("[['3','c']]", rows(s.get("/public/api/v1/sqlsvc/msel/query?minId=3", KEY).body.replace('"', '\'')));
        assertEquals(403, s.post("/public/api/v1/sqlsvc/sel/query", "{}", "wrong-key").code);
        // A list where minId expects a single value is refused with 400.
        post(400, "sel", "query", "{'minId': [2]}");
        // The pooled connections hold no open transaction, so a change of the table doesn't wait for them.
        sql(PG, "SET lock_timeout = '5s'", "ALTER TABLE " + T + " ALTER COLUMN name SET DEFAULT 'z'");
        // With a five-second lock wait, the ALTER fails instead of hanging if a pooled connection
        // still holds the table.
        sql(MARIA, "SET lock_wait_timeout = 5", "ALTER TABLE " + T + " ALTER COLUMN name SET DEFAULT 'z'");
    }

    @Test
    void updateWithPostCommitIsSeenByOthers() throws Exception {
        // sql(PG) with no statements only reads row 4 back.
        assertTrue(post(200, "upd", "query", "{'id': 4, 'name': 'dd'}").contains("'updatedRows':1"));
        assertEquals("dd", sql(PG));
    }

    @Test
    void failingQueryStopsTheRestAndLeavesTheConnectionUsable() throws Exception {
        // With d 0, PostgreSQL reports division by zero, and the service answers 500 with that
        // text.
        assertTrue(post(500, "fail", "query", "{'d': 0, 'name': 'never'}").contains("division by zero"));
        // Row 4 may hold d or dd, depending on test order, but never "never", as the update after
        // the failure didn't run.
        assertTrue(!"never".equals(sql(PG)));
        // The pooled connection serves the next call, after its failed transaction was rolled back.
        assertEquals("[['5']]", rows(post(200, "fail", "query", "{'d': 2, 'name': 'dd'}")));
    }

    @Test
    void lookupOfPresentAndMissingKeys() throws Exception {
        assertTrue(post(200, "lk", "lookup", "{'data': {'id': 2}}").startsWith(
                "{'result':{'found':true,'data':{'name':'b','score':2.5}},'timing':{"));
        // A missing key answers found false without data.
        assertTrue(post(200, "lk", "lookup", "{'data': {'id': 9}}").startsWith("{'result':{'found':false},"));
        // lookup-simple reads the key from the query string.
        assertTrue(s.get("/public/api/v1/sqlsvc/lk/lookup-simple?id=3", KEY).body.contains("\"name\":\"c\""));
    }

    @Test
    void lookupMultiOnTwoKeyColumns() throws Exception {
        // The key columns are id and name, so item (2, 'x') misses row (2, 'b'); results keep the
        // items' order.
        assertTrue(post(200, "mlk", "lookup-multi", "{'items': [{'data': {'id': 1, 'name': 'a'}}, {'data': {'id': 2, 'name': 'x'}},"
                + " {'data': {'id': 3, 'name': 'c'}}]}").startsWith(
                "{'results':[{'found':true,'data':{'score':1.5}},{'found':false},{'found':true,'data':{'score':3.5}}]"));
    }

    @Test
    void lookupRefusesQueriesWithoutKeyOrData() throws Exception {
        // mlk needs both key columns, so the missing name is named in the error.
        assertTrue(post(400, "mlk", "lookup", "{'data': {'id': 1}}").contains("'name'"));
        post(400, "lk", "lookup", "{'id': 1}");
        // One item without data makes the whole batch fail.
        post(400, "lk", "lookup-multi", "{'items': [{'data': {'id': 1}}, {}]}");
    }
}
