/*
 * Checks the server's own HTTP jobs against one server started once for the class. These jobs are
 * ping and liveness, admin key handling, shared-secret endpoints, metrics and the audit log. Tests
 * that change shared state, such as the alive flag or the audit settings, put it back in finally
 * blocks so later tests see the defaults. Configurations that need other settings, or a start that
 * must fail, get their own server or process.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.util.HashUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's own jobs, over HTTP against LambdaServerMain as the README starts it. */
public class ServerCoreTest {
    /**
     * Shared by every test in the class; it is created in start and closed in stop.
     */
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    static Map<String, String> secretHeader(TestServer server) throws Exception {
        // The server writes the shared secret into its home, and the test reads it back there for
        // the header.
        return Map.of("X-DKU-IPythonSharedSecret", Files.readString(new File(server.home, "shared-secret.txt").toPath()));
    }

    static List<JsonObject> audit(TestServer server, String file) throws Exception {
        // The audit file holds one JSON object per line.
        return Files.readAllLines(new File(server.home, file).toPath()).stream()
                .map(l -> JsonParser.parseString(l).getAsJsonObject()).collect(Collectors.toList());
    }

    /** Some events are written just after the reply (e.g. when the controller closes the stream): wait a little. */
    static boolean hasEvent(TestServer server, String file, String msgType, String key, String value) throws Exception {
        // Polls up to 50 times, 100 ms apart, for about 5 seconds in all.
        for (int i = 0; i < 50; i++) {
            if (audit(server, file).stream().anyMatch(e -> msgType.equals(e.get("msgType").getAsString())
                    && (key == null || (e.has(key) && value.equals(e.get(key).getAsString()))))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void ping() throws Exception {
        TestServer.Resp r = s.get("/public/api/v1/ping");
        assertEquals(200, r.code);
        assertEquals("{}", r.body);
    }

    @Test
    void isAliveAndAdminCheck() throws Exception {
        assertTrue(s.get("/isAlive").json().get("alive").getAsBoolean());
        // checkAdmin still answers 200 without a valid key and only reports whether the key was an
        // admin key.
        assertTrue(s.get("/isAlive?checkAdmin=true", s.adminKey).json().get("adminChecked").getAsBoolean());
        assertFalse(s.get("/isAlive?checkAdmin=true", "nope").json().get("adminChecked").getAsBoolean());
        assertFalse(s.get("/isAlive?checkAdmin=true").json().get("adminChecked").getAsBoolean());
        // The alive flag belongs to the shared server, so it is restored even if an assertion
        // fails; otherwise later tests would get 503.
        try {
            assertEquals(200, s.get("/admin/api/set-not-alive", s.adminKey).code);
            TestServer.Resp r = s.get("/isAlive");
            assertEquals(503, r.code);
            assertFalse(r.json().get("alive").getAsBoolean());
        } finally {
            assertEquals(200, s.get("/admin/api/set-alive", s.adminKey).code);
        }
        assertEquals(200, s.get("/isAlive").code);
        // The admin endpoint with no key at all gives 401, while a wrong key gives 403 below.
        assertEquals(401, s.get("/admin/api/set-not-alive").code);
    }

    @Test
    void adminKeysCrudPersistsAndAuthenticates() throws Exception {
        TestServer.Resp r = s.post("/admin/api/keys", "{\"label\": \"second\"}", s.adminKey);
        assertEquals(200, r.code, r.body);
        JsonObject created = r.json();
        String key = created.get("key").getAsString();
        String id = created.get("id").getAsString();
        // The new key works at once and is in server.json.
        JsonArray listed = JsonParser.parseString(s.get("/admin/api/keys", key).body).getAsJsonArray();
        assertEquals(2, listed.size());
        assertTrue(Files.readString(new File(s.home, "config/server.json").toPath()).contains(key));
        // Deletes by id with the /key suffix; the second delete of the same id gives 404.
        assertEquals(200, s.delete("/admin/api/keys/" + id + "/key", s.adminKey).code);
        assertEquals(403, s.get("/admin/api/keys", key).code);
        assertEquals(404, s.delete("/admin/api/keys/" + id + "/key", s.adminKey).code);

        String key2 = s.post("/admin/api/keys", "{}", s.adminKey).json().get("key").getAsString();
        // A key can also be deleted by its own value in the path.
        assertEquals(200, s.delete("/admin/api/keys/" + key2, s.adminKey).code);
        assertEquals(403, s.get("/admin/api/keys", key2).code);

        TestServer.Resp noKey = s.get("/admin/api/keys");
        assertEquals(401, noKey.code);
        // The error JSON names the exception class, while an unknown key carries a code instead.
        assertEquals("com.daltetra.dip.exceptions.NotAuthenticatedException", noKey.json().get("errorType").getAsString());
        TestServer.Resp unknown = s.get("/admin/api/keys", "unknown");
        assertEquals(403, unknown.code);
        assertEquals("UNKNOWN_API_KEY", unknown.json().get("code").getAsString());
        // A broken body is a bad argument, with the stack trace (not hidden here).
        TestServer.Resp bad = s.post("/admin/api/keys", "{not json", s.adminKey);
        assertEquals(400, bad.code);
        assertNotNull(bad.json().get("stackTrace"));
    }

    @Test
    void temporaryAdminKeyNeedsSharedSecret() throws Exception {
        // A null body makes request send no body and no Content-Type, and only the secret header
        // is added.
        TestServer.Resp r = s.request("GET", "/admin/api/pintercom/internal-api-key/get-temporary-admin-key", null, secretHeader(s));
        assertEquals(200, r.code);
        String key = r.json().get("key").getAsString();
        assertTrue(key.startsWith("dkuaps-im-"));
        // The temporary key is accepted as an admin key straight away.
        assertEquals(200, s.get("/admin/api/keys", key).code);
        assertEquals(403, s.get("/admin/api/pintercom/internal-api-key/get-temporary-admin-key").code);
        assertEquals(403, s.request("GET", "/admin/api/pintercom/internal-api-key/get-temporary-admin-key", null,
                Map.of("X-DKU-IPythonSharedSecret", "wrong")).code);
    }

    @Test
    void debugEndpointsNeedSharedSecret() throws Exception {
        TestServer.Resp stacks = s.request("GET", "/dip/api/debugging/dump-backend-stacks", null, secretHeader(s));
        assertEquals(200, stacks.code);
        // A thread dump contains the main thread's name, so "main" shows that a dump came back.
        assertTrue(stacks.body.contains("main"), stacks.body);
        assertEquals(200, s.request("GET", "/dip/api/debugging/dump-metrics", null, secretHeader(s)).code);
        assertEquals(403, s.get("/dip/api/debugging/dump-backend-stacks").code);
        // Even the admin key is refused, so these endpoints only accept the shared secret.
        assertEquals(403, s.get("/dip/api/debugging/dump-metrics", s.adminKey).code);
    }

    @Test
    void metricsShowCallTimers() throws Exception {
        // Calling ping first makes sure its timer exists before the metrics are read.
        s.get("/public/api/v1/ping");
        JsonObject metrics = s.get("/admin/api/metrics", s.adminKey).json();
        // The timer name comes from the path: "/public/api/v1/ping" becomes
        // "dku.api.internal.calltime." followed by public.api.v1.ping.
        assertTrue(metrics.getAsJsonObject("timers").has("dku.api.internal.calltime.public.api.v1.ping"), metrics.toString());
        TestServer.Resp prom = s.get("/admin/api/metrics-prometheus", s.adminKey);
        assertEquals(200, prom.code);
        // The Prometheus export uses the same name with underscores in place of dots.
        assertTrue(prom.body.contains("dku_api_internal_calltime_public_api_v1_ping"));
    }

    @Test
    void auditSettingsAndEvents() throws Exception {
        String id = s.post("/admin/api/keys", "{\"id\": \"audited\"}", s.adminKey).json().get("id").getAsString();
        s.get("/admin/api/metrics", s.adminKey);
        // An unknown key is used on purpose to produce an api-auth-failure event.
        s.get("/admin/api/keys", "unknown");
        String log = "run/audit/audit.log";
        assertTrue(hasEvent(s, log, "admin-key-create", "newKeyId", id));
        // "initial-admin" is the id of the admin key in conf/server.json, which s.adminKey belongs
        // to.
        assertTrue(hasEvent(s, log, "apinode-get-metrics", "apiKeyId", "initial-admin"));
        assertTrue(hasEvent(s, log, "api-call", "callPath", "/public/api/v1/ping"));
        assertTrue(hasEvent(s, log, "api-auth-failure", "failedAPIKey", "unknown"));
        // Removes the key created above so that it does not stay on the shared server.
        s.delete("/admin/api/keys/audited/key", s.adminKey);

        JsonObject settings = s.get("/admin/api/audit-settings", s.adminKey).json();
        assertEquals("run/audit/audit.log", settings.getAsJsonObject("settings").get("file").getAsString());
        // Moves the audit file; the finally block posts the old settings back so later tests find
        // events in audit.log.
        String moved = "{\"logQueryCalls\": true, \"settings\": {\"log\": false, \"file\": \"run/audit/moved.log\"}}";
        try {
            assertEquals(200, s.post("/admin/api/audit-settings", moved, s.adminKey).code);
            s.get("/admin/api/metrics", s.adminKey);
            // With key null, any metrics event in the new file counts.
            assertTrue(hasEvent(s, "run/audit/moved.log", "apinode-get-metrics", null, null));
            assertTrue(Files.readString(new File(s.home, "config/server.json").toPath()).contains("moved.log"));
        } finally {
            s.post("/admin/api/audit-settings", settings.toString(), s.adminKey);
        }
    }

    /** hashApiKeys, hidden stack traces, logQueryCalls off and the local metrics server, on one start. */
    @Test
    void hashedKeysHiddenTracesQueryCallsAndLocalMetrics() throws Exception {
        // Taken before start because the child reads the metrics port from its environment.
        int metricsPort = TestServer.freePort();
        try (TestServer h = TestServer.start(Map.of("DKU_APINODE_LOCAL_METRICS_PORT", String.valueOf(metricsPort)), c -> {
            c.addProperty("hashApiKeys", true);
            c.addProperty("hideStackTracesAndLogTails", true);
            c.getAsJsonObject("auditLog").addProperty("logQueryCalls", false);
            JsonObject key = c.getAsJsonArray("keys").get(0).getAsJsonObject();
            // The stored admin key becomes its SHA-256. findAdminKey runs after this edit, so
            // h.adminKey holds the hash, and the plain key from s is used to log in.
            key.addProperty("key", HashUtils.sha256(key.get("key").getAsString()));
        })) {
            assertEquals(200, h.get("/admin/api/keys", s.adminKey).code);
            String created = h.post("/admin/api/keys", "{}", s.adminKey).json().get("key").getAsString();
            // In hashed mode a created key is stored only as its hash, so its plain value is
            // absent from the file.
            assertFalse(Files.readString(new File(h.home, "config/server.json").toPath()).contains(created));
            assertEquals(200, h.get("/admin/api/keys", created).code);

            TestServer.Resp bad = h.post("/admin/api/keys", "{not json", s.adminKey);
            assertEquals(400, bad.code);
            assertNull(bad.json().get("stackTrace"));

            // Called only so that there is a query call to find or miss in the log; its status is
            // not checked.
            h.post("/public/api/v1/svc/ep/predict", "{}");
            assertTrue(hasEvent(h, "run/audit/audit.log", "api-call", "uri", "/admin/api/keys"));
            // With logQueryCalls off, the predict call leaves no event, while the admin call above
            // is still logged.
            assertFalse(audit(h, "run/audit/audit.log").stream().anyMatch(e -> e.toString().contains("/predict")));

            HttpClient http = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + metricsPort;
            HttpResponse<String> ping = http.send(HttpRequest.newBuilder(URI.create(base + "/ping")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals("{}", ping.body());
            HttpResponse<String> json = http.send(HttpRequest.newBuilder(URI.create(base + "/metrics-json")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(json.body().contains("dku.api.internal.calltime.public.api.v1.ping"));
            HttpResponse<String> prom = http.send(HttpRequest.newBuilder(URI.create(base + "/metrics-prometheus")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(prom.body().contains("dku_api_internal_calltime_public_api_v1_ping"));
            HttpResponse<String> other = http.send(HttpRequest.newBuilder(URI.create(base + "/other")).build(), HttpResponse.BodyHandlers.ofString());
            // A path the metrics server does not know gives 500, with the path in the message.
            assertEquals(500, other.statusCode());
            assertTrue(JsonParser.parseString(other.body()).getAsJsonObject().get("message").getAsString().contains("/other"));
        }
    }

    @Test
    void brokenConfigFailsStartWithErrorJson() throws Exception {
        File home = Files.createTempDirectory("apinode-broken").toFile();
        new File(home, "config").mkdirs();
        Files.writeString(new File(home, "config/server.json").toPath(), "{broken");
        // Started by hand because TestServer.launch throws as soon as the child exits, and this
        // start is meant to exit.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), "com.daltetra.lambda.LambdaServerMain");
        pb.environment().putAll(Map.of("DIP_HOME", home.getPath(), "DKU_LAMBDA_HOME", home.getPath(),
                "DKUINSTALLDIR", new File("").getAbsolutePath(), "DKU_APIMAIN_PORT", String.valueOf(TestServer.freePort())));
        pb.redirectErrorStream(true).redirectOutput(new File(home, "server.log"));
        Process p = pb.start();
        // The 90 second limit matches TestServer's start deadline.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        // A failed start writes error.json into the home, and its text names the broken file.
        String error = Files.readString(new File(home, "error.json").toPath());
        assertTrue(error.contains("server.json"), error);
    }
}
