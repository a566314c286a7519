/*
 * Starts one TestServer whose Graphite reporter is aimed at a local socket. It deploys a
 * generation with a Python function, a SQL query and a PostgreSQL lookup, and sends a fixed set of
 * calls once. The tests then read the metrics those calls produce. Metrics are text lines of a
 * name and a value separated by a space, and the deployment id dep1 prefixes every name. The push
 * test switches the monitoring mode to PUSH and back to PULL before it ends.
 */
package com.daltetra.lambda.monitoring;

import static com.daltetra.lambda.OpsTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Activity and system metrics of a deployed generation, pushed to the deployer stand-in, and the Graphite reporter. */
public class ActivityMonitoringTest {
    static TestServer s;
    /**
     * Collects every byte the reporter sends on its single connection. ByteArrayOutputStream's
     * synchronized methods let the test read it while the receiver thread writes.
     */
    static final ByteArrayOutputStream carbon = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port. With a single accept(), only the first connection
        // is recorded.
        ServerSocket carbonServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread receiver = new Thread(() -> {
            try {
                // Copies until the reporter closes its socket.
                carbonServer.accept().getInputStream().transferTo(carbon);
            } catch (Exception ignored) {
                // the server stopped
            }
        });
        // Daemon, so a blocked accept or read never keeps the JVM alive.
        receiver.setDaemon(true);
        receiver.start();
        s = TestServer.start(Map.of("DKUPYTHONBIN", python()), c -> {
            c.addProperty("graphiteCarbonServerURL", "127.0.0.1:" + carbonServer.getLocalPort());
            // A one-minute interval, so a report is due well within the 75 s that waitFor allows.
            c.addProperty("graphiteCarbonIntervalMinutes", 1);
            c.addProperty("graphiteCarbonPrefix", "node1");
        });
        // Connection pg points at the local PostgreSQL database test, used by both the query and
        // the lookup endpoints.
        write(new File(s.home, "config/connections.json"),
                "{'pg': {'type': 'PostgreSQL', 'host': '127.0.0.1', 'port': 5432, 'database': 'test', 'user': 'postgres'}}");
        File gen = pyGen("def f(fail=False):\n    assert not fail\n    return {}\n", null, null);
        // Beside f, a SQL query and a lookup on PostgreSQL's own catalog.
        write(new File(gen, "service.json"), "{'authMethod': 'PUBLIC', 'endpoints': [{'id': 'f', 'type': 'PY_FUNCTION',"
                + " 'userFunctionName': 'f'}, {'id': 'q', 'type': 'SQL_QUERY', 'connection': 'pg', 'queries': [{'query': 'SELECT 1'}]},"
                + " {'id': 'lk', 'type': 'DATASETS_LOOKUP', 'connection': 'pg', 'table': 'pg_database', 'keyColumns': ['datname'],"
                + " 'columns': ['datname']}]}");
        // The extra JSON sets deployment id dep1, which prefixes every metric name below.
        s.deployService("svc", gen, "", "{\"apiDeployerDeployment\": {\"deploymentId\": \"dep1\"}}");
        // f runs once normally and once failing its assert, so its errors are exactly half of its
        // requests.
        s.post("/public/api/v1/svc/f/run", "{}");
        s.post("/public/api/v1/svc/f/run", "{\"fail\": true}");
        s.post("/public/api/v1/svc/q/query", "{}");
        s.post("/public/api/v1/svc/lk/lookup", "{\"data\": {\"datname\": \"test\"}}");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static double value(String lines, String metric) {
        // Returns the number after the first line that starts with metric plus a space, so
        // dep1.f.x never matches dep1.f.xy. Throws NoSuchElementException if the metric is absent.
        return lines.lines().filter(l -> l.startsWith(metric + " ")).mapToDouble(l -> Double.parseDouble(l.split(" ")[1])).findFirst().orElseThrow();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 500 ms for up to 75 s, then checks once more, so the returned value reflects
        // the latest state even after a timeout.
        for (long end = System.currentTimeMillis() + 75_000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
        }
        return condition.call();
    }

    @Test
    void activityMetricsGiveEndpointRatesAndTimes() throws Exception {
        String lines = s.get("/admin/api/activity-metrics", s.adminKey).body;
        // f: one success, one error; q and lk: successes only.
        assertTrue(value(lines, "dep1.f.allRequestsInCountPerS") > 0, lines);
        // f had two calls and one error, so its error rate is half its request rate.
        assertEquals(value(lines, "dep1.f.allRequestsInCountPerS") / 2, value(lines, "dep1.f.errorRequestsInCountPerS"), 1e-9, lines);
        for (String endpoint : new String[] {"q", "lk"}) {
            assertTrue(value(lines, "dep1." + endpoint + ".allRequestsInCountPerS") > 0, lines);
            assertEquals(0.0, value(lines, "dep1." + endpoint + ".errorRequestsInCountPerS"), lines);
        }
        assertTrue(value(lines, "dep1.f.avgProcessingTimeInMsPerRequest") > 0, lines);
    }

    @Test
    void systemMetricsGiveThisMachine() throws Exception {
        String lines = s.get("/admin/api/system-metrics", s.adminKey).body;
        // Capacity is in millicores: 8 processors give 8000.
        assertEquals(Runtime.getRuntime().availableProcessors() * 1000, value(lines, "dep1.cpuCapacityInMillicores"));
        assertTrue(value(lines, "dep1.memoryUsageAbsoluteInMegabytes") < value(lines, "dep1.memoryCapacityInMegabytes"), lines);
    }

    @Test
    void pushModeSendsToTheDeployerUntilSwitchedBack() throws Exception {
        try (Stub deployer = new Stub("deployer_receiver.py")) {
            URL url = new URL("http://127.0.0.1:" + deployer.port + "/");
            Callable<String> received = () -> new String(url.openStream().readAllBytes());
            s.post("/admin/api/activity-monitoring-settings", "{\"mode\": \"PUSH\", \"deployerURL\": \"" + url + "\"}", s.adminKey);
            // Push mode sends metrics to deployerURL, and GET on the Stub returns what it has
            // received. waitFor polls until both activity and system metrics appear.
            assertTrue(waitFor(() -> received.call().contains("dep1.f.allRequestsInCountPerS") && received.call().contains("dep1.cpu")));

            s.post("/admin/api/activity-monitoring-settings", "{\"mode\": \"PULL\"}", s.adminKey);
            // Snapshot taken once PULL mode is back; nothing may be added after it.
            String before = received.call();
            // The job runs at the start of each minute: wait past the next one.
            Thread.sleep(62_000 - System.currentTimeMillis() % 60_000);
            assertEquals(before, received.call());
        }
    }

    @Test
    void graphiteReporterSendsToTheCarbonServer() throws Exception {
        // Names carry the configured prefix node1 followed by apinodeserver.
        assertTrue(waitFor(() -> carbon.toString().contains("node1.apinodeserver.")), carbon.toString());
    }
}
