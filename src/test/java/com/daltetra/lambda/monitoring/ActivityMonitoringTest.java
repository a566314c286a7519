package com.daltetra.lambda.monitoring;

import static com.daltetra.lambda.OpsTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Activity and system metrics of a deployed generation, pushed to the deployer stand-in, and the Graphite reporter. */
public class ActivityMonitoringTest {
    static TestServer s;
    static final ByteArrayOutputStream carbon = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        ServerSocket carbonServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket c = carbonServer.accept()) {
                c.getInputStream().transferTo(carbon);
            } catch (Exception ignored) {
                // the server stopped
            }
        });
        t.setDaemon(true);
        t.start();
        s = TestServer.start(Map.of("DKUPYTHONBIN", python()), c -> {
            c.addProperty("graphiteCarbonServerURL", "127.0.0.1:" + carbonServer.getLocalPort());
            c.addProperty("graphiteCarbonIntervalMinutes", 1);
            c.addProperty("graphiteCarbonPrefix", "node1");
        });
        deploy(s, "svc", pyGen("def f(fail=False):\n    assert not fail\n    return {\"ok\": 1}\n", null, null), "",
                "{\"apiDeployerDeployment\": {\"deploymentId\": \"dep1\"}}");
        run(s, "svc", "{}");
        s.post("/public/api/v1/svc/f/run", "{\"fail\": true}");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static double value(String lines, String metric) {
        return lines.lines().filter(l -> l.startsWith(metric + " ")).mapToDouble(l -> Double.parseDouble(l.split(" ")[1])).findFirst().orElseThrow();
    }

    static boolean waitFor(Supplier<Boolean> condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.get() && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        return condition.get();
    }

    @Test
    void activityMetricsGiveEndpointRatesAndTimes() throws Exception {
        String lines = s.get("/admin/api/activity-metrics", s.adminKey).body;
        assertTrue(value(lines, "dep1.f.allRequestsInCountPerS") > 0, lines);
        assertTrue(value(lines, "dep1.f.errorRequestsInCountPerS") > 0, lines);
        assertTrue(value(lines, "dep1.f.avgProcessingTimeInMsPerRequest") > 0, lines);
        assertTrue(value(lines, "dep1.f.p95ProcessingTimeInMsPerRequest") > 0, lines);
    }

    @Test
    void systemMetricsGiveThisMachine() throws Exception {
        String lines = s.get("/admin/api/system-metrics", s.adminKey).body;
        assertEquals(Runtime.getRuntime().availableProcessors() * 1000, value(lines, "dep1.cpuCapacityInMillicores"));
        double capacity = value(lines, "dep1.memoryCapacityInMegabytes");
        double used = value(lines, "dep1.memoryUsageAbsoluteInMegabytes");
        assertTrue(capacity > 0 && used > 0 && used < capacity, lines);
    }

    @Test
    void pushModeSendsToTheDeployerUntilSwitchedBack() throws Exception {
        try (Stub deployer = new Stub("deployer_receiver.py")) {
            URI received = URI.create("http://127.0.0.1:" + deployer.port + "/");
            Supplier<String> got = () -> {
                try {
                    return new String(received.toURL().openStream().readAllBytes());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            String push = "{\"mode\": \"PUSH\", \"deployerURL\": \"" + received + "\"}";
            assertEquals(200, s.post("/admin/api/activity-monitoring-settings", push, s.adminKey).code);
            assertTrue(waitFor(() -> got.get().contains("dep1.f.allRequestsInCountPerS"), 75_000));
            assertTrue(got.get().contains("dep1.cpuCapacityInMillicores"));

            assertEquals(200, s.post("/admin/api/activity-monitoring-settings", "{\"mode\": \"PULL\"}", s.adminKey).code);
            String before = got.get();
            // The job runs at each minute's start: wait past the next one.
            Thread.sleep(62_000 - System.currentTimeMillis() % 60_000);
            assertEquals(before, got.get());
        }
    }

    @Test
    void graphiteReporterSendsToTheCarbonServer() throws Exception {
        assertTrue(waitFor(() -> carbon.toString().contains("node1.apinodeserver."), 75_000), carbon.toString());
    }
}
