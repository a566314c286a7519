/*
 * Exercises the admin API and public routing of one shared TestServer. It deploys services,
 * imports further generations, sets weighted mappings and forced-generation dispatch, switches to
 * the newest generation and checks what survives a restart. It also covers enable, disable and
 * delete, admin-key checks, the PUBLIC, API-key and OAUTH2 auth methods, swagger documents and
 * per-endpoint stats. gen builds generation directories whose SQL endpoint echoes a tag and an
 * input; rows and predictedBy read these back, so each response shows which generation answered.
 * All tests share the server and its "pg" connection, so each uses its own service ids.
 */
package com.daltetra.lambda.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.util.HashUtils;
import com.daltetra.lambda.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Services deployed through the admin API of a server started as the README starts it. */
public class ServicesTest {
    static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        // Every SQL endpoint built by gen names a connection, and "pg" is the one that works. It
        // expects a PostgreSQL server reachable at the host and port written here.
        Files.writeString(new File(s.home, "config/connections.json").toPath(), "{\"pg\": {\"type\": \"PostgreSQL\", "
                + "\"host\": \"127.0.0.1\", \"port\": 5432, \"database\": \"test\", \"user\": \"postgres\", \"password\": \"\"}}");
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /** A generation whose endpoint "q" answers its tag and the "x" parameter. */
    static File gen(String tag, String serviceConfigExtra, String connection) throws Exception {
        // Without an intercept, the generation has only the SQL endpoint "q".
        return gen(tag, serviceConfigExtra, connection, null);
    }

    /** With an intercept, also a prediction endpoint "p" (Java engine) that predicts it. */
    static File gen(String tag, String serviceConfigExtra, String connection, Integer intercept) throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        // Column 0 is the tag and column 1 is the x parameter cast to VARCHAR. serviceConfigExtra
        // is spliced right after the opening brace, so it must be empty or end with a comma. The
        // tag is inlined inside an SQL string literal.
        String config = "{" + serviceConfigExtra + "\"endpoints\": [{\"id\": \"q\", \"type\": \"SQL_QUERY\", \"connection\": \"" + connection
                + "\", \"queries\": [{\"query\": \"SELECT '" + tag + "' AS gen, CAST(? AS VARCHAR) AS x\", \"inputParameters\": [{\"name\": \"x\"}]}]}";
        if (intercept != null) {
            // The endpoints array is still open here; it is closed when service.json is written
            // below.
            config += ", {\"id\": \"p\", \"type\": \"STD_PREDICTION\", \"modelId\": \"m\", \"useJava\": true}";
            File model = new File(dir, "models/m");
            model.mkdirs();
            Files.writeString(new File(model, "dss_pipeline_meta.json").toPath(), "{\"isValid\": true}");
            try (OutputStream os = new GZIPOutputStream(new FileOutputStream(new File(model, "dss_pipeline_model.gz")))) {
                // The model has coefficient 1 on feature "a". predictedBy always sends a=0, so the
                // prediction is 1*0 + intercept, e.g. intercept 2 gives 2.
                os.write(("{\"predictionType\": \"REGRESSION\", \"features\": [\"a\"], \"coefficients\": [1], \"intercept\": "
                        + intercept + "}").getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.writeString(new File(dir, "service.json").toPath(), config + "]}");
        return dir;
    }

    static TestServer.Resp importGen(String serviceId, File dir, String generationId) throws Exception {
        // The directory is zipped, and only the archive's path and the generationId are posted.
        // Importing the same generationId twice is rejected with 400.
        return admin("POST", "/admin/api/services/" + serviceId + "/generations", "{\"archivePath\": \""
                + TestServer.zipGeneration(dir).getAbsolutePath() + "\", \"generationId\": \"" + generationId + "\"}");
    }

    static TestServer.Resp admin(String method, String path, String body) throws Exception {
        return s.request(method, path, body, TestServer.apiKeyHeaders(s.adminKey));
    }

    static TestServer.Resp query(String serviceId, String body, Map<String, String> headers) throws Exception {
        return s.request("POST", "/public/api/v1/" + serviceId + "/q/query", body, headers);
    }

    /** The intercept of the generation that answered a prediction. */
    static int predictedBy(String serviceId, String dispatch) throws Exception {
        // The dispatch fragment is spliced inside the request object after "features", so it must
        // be empty or start with a comma.
        TestServer.Resp r = s.post("/public/api/v1/" + serviceId + "/p/predict", "{\"features\": {\"a\": 0}" + dispatch + "}");
        assertEquals(200, r.code, r.body);
        return r.json().getAsJsonObject("result").get("prediction").getAsInt();
    }

    static String rows(TestServer.Resp r, int column) {
        assertEquals(200, r.code, r.body);
        // Returns the given column of the first row of the first query result, after asserting a
        // 200 status.
        return r.json().getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("rows").get(0).getAsJsonArray().get(column).getAsString();
    }

    @Test
    void deploySwitchDispatchAndRestart() throws Exception {
        String pub = "\"authMethod\": \"PUBLIC\", ";
        // The first generation's id is not chosen here, so it is read back later as the first
        // entry of the generations list.
        s.deployService("s1", gen("g1", pub, "pg", 1), "", null);
        assertEquals("hello", rows(query("s1", "{\"x\": \"hello\"}", Map.of()), 1));
        assertEquals(1, predictedBy("s1", ""));

        assertEquals(200, importGen("s1", gen("g2", pub, "pg", 2), "v2").code);
        assertEquals(400, importGen("s1", gen("g2", pub, "pg", 2), "v2").code);
        String v1 = JsonParser.parseString(admin("GET", "/admin/api/services/s1/generations", null).body)
                .getAsJsonArray().get(0).getAsJsonObject().get("generationId").getAsString();
        // Weight 0 for the first generation and 1 for v2 sends all traffic to v2, which the five
        // calls below confirm by predicting 2.
        TestServer.Resp r = admin("PUT", "/admin/api/services/s1/mapping", "{\"entries\": [{\"generation\": \"" + v1
                + "\", \"weight\": 0}, {\"generation\": \"v2\", \"weight\": 1}]}");
        assertEquals(200, r.code, r.body);
        for (int i = 0; i < 5; i++) {
            assertEquals(2, predictedBy("s1", ""));
        }
        // A forcedGeneration overrides the weights, so the zero-weight first generation still
        // answers with 1.
        assertEquals(1, predictedBy("s1", ", \"dispatch\": {\"forcedGeneration\": \"" + v1 + "\"}"));
        assertEquals(400, s.post("/public/api/v1/s1/p/predict", "{\"features\": {}, \"dispatch\": {\"forcedGeneration\": \"v9\"}}").code);
        assertEquals(404, s.post("/public/api/v1/s1/nope/query", "{}").code);
        assertEquals(404, s.post("/public/api/v1/nosuch/q/query", "{}").code);
        // A mapping whose only entry has weight 0 routes nowhere and is rejected with 400. A
        // mapping naming an unknown generation gets 404.
        assertEquals(400, admin("PUT", "/admin/api/services/s1/mapping", "{\"entries\": [{\"generation\": \"v2\", \"weight\": 0}]}").code);
        assertEquals(404, admin("PUT", "/admin/api/services/s1/mapping", "{\"entries\": [{\"generation\": \"v9\"}]}").code);

        // Switching to the newest generation unmounts the first one, so forcing it afterwards
        // fails with 400.
        assertEquals(200, admin("POST", "/admin/api/services/s1/switch-to-newest", null).code);
        assertTrue(admin("GET", "/admin/api/services/s1/generations", null).body.contains("{\"generationId\":\"" + v1 + "\",\"mounted\":false}"));
        assertEquals(400, s.post("/public/api/v1/s1/p/predict", "{\"features\": {}, \"dispatch\": {\"forcedGeneration\": \"" + v1 + "\"}}").code);
        // After the restart the service is still listed and g2 still answers, so the deployment
        // and mapping were persisted.
        s.restart();
        assertEquals("g2", rows(query("s1", "{}", Map.of()), 0));
        assertTrue(admin("GET", "/admin/api/services", null).body.contains("\"serviceId\":\"s1\""));
    }

    @Test
    void enableDisableDeleteAndAdminKey() throws Exception {
        s.deployService("s2", gen("g1", "\"authMethod\": \"PUBLIC\", ", "pg"), "", null);
        // A request with no key is rejected with 401, and one with a wrong key with 403.
        assertEquals(401, s.get("/admin/api/services").code);
        assertEquals(403, s.get("/admin/api/services", "wrong").code);
        assertEquals(200, admin("POST", "/admin/api/services/s2/disable", null).code);
        // A disabled service rejects queries with 500 rather than 404. Its alive check and the
        // server-wide full check both fail until it is enabled again.
        assertEquals(500, query("s2", "{}", Map.of()).code);
        TestServer.Resp r = s.get("/monitoring/api/s2/isAliveSimple");
        assertTrue(r.code != 200 && r.body.contains("disabled"), r.toString());
        assertTrue(s.get("/monitoring/api/isFullyAlive").code != 200);
        assertEquals(200, admin("POST", "/admin/api/services/s2/enable", null).code);
        assertEquals(200, s.get("/monitoring/api/s2/isAliveSimple").code);
        assertEquals("g1", rows(query("s2", "{}", Map.of()), 0));
        // After delete, the service's public route and its monitoring route both answer 404.
        assertEquals(200, s.delete("/admin/api/services/s2", s.adminKey).code);
        assertEquals(404, query("s2", "{}", Map.of()).code);
        assertEquals(404, s.get("/monitoring/api/s2/isAliveSimple").code);
    }

    @Test
    void failingEndpointMakesServiceNotAlive() throws Exception {
        // The connection name does not exist in connections.json, so endpoint "q" fails to start.
        s.deployService("s3", gen("g1", "\"authMethod\": \"PUBLIC\", ", "no-such-connection"), "", null);
        TestServer.Resp r = s.get("/monitoring/api/s3/isAliveSimple");
        assertTrue(r.code != 200 && r.body.contains("failed to start"), r.toString());
        // The failing service does not stop the rest of the server from answering.
        assertEquals(200, s.get("/public/api/v1/ping").code);
        assertEquals(200, admin("DELETE", "/admin/api/services/s3", null).code);
    }

    @Test
    void authMethods() throws Exception {
        s.deployService("pub", gen("g1", "\"authMethod\": \"PUBLIC\", ", "pg"), "", null);
        assertEquals(200, query("pub", "{}", Map.of()).code);

        String deployerKey = "deployer-secret";
        // The service stores only the SHA-256 of the deployer key, yet queries sent with the plain
        // deployer key are accepted alongside the realm's query key "k1". An unknown key gets 403,
        // and no key gets 401.
        s.deployService("keys", gen("g1", "\"deployerKeyHash\": \"" + HashUtils.sha256(deployerKey)
                + "\", \"authRealm\": {\"queryKeys\": [{\"key\": \"k1\", \"id\": \"i1\"}]}, ", "pg"), "", null);
        assertEquals(200, query("keys", "{}", TestServer.apiKeyHeaders("k1")).code);
        assertEquals(403, query("keys", "{}", TestServer.apiKeyHeaders("k2")).code);
        assertEquals(401, query("keys", "{}", Map.of()).code);
        assertEquals(200, query("keys", "{}", TestServer.apiKeyHeaders(deployerKey)).code);

        // Both keys share key ID "k", but only the first is published. A token signed with the
        // second finds a matching key ID and still fails verification with 403.
        RSAKey key = new RSAKeyGenerator(2048).keyID("k").generate();
        RSAKey otherKey = new RSAKeyGenerator(2048).keyID("k").generate();
        // Port 0 lets the system pick a free port, which is read back for jwksUrl.
        HttpServer idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        idp.createContext("/jwks", ex -> {
            ex.sendResponseHeaders(200, jwks.length);
            ex.getResponseBody().write(jwks);
            ex.close();
        });
        idp.start();
        try {
            s.deployService("oauth", gen("g1", "\"authMethod\": \"OAUTH2\", \"oauth2Config\": {\"jwksUrl\": \"http://127.0.0.1:"
                    + idp.getAddress().getPort() + "/jwks\", \"issuer\": \"idp\"}, ", "pg"), "", null);
            assertEquals(200, query("oauth", "{}", bearer(key, "idp")).code);
            assertEquals(403, query("oauth", "{}", bearer(otherKey, "idp")).code);
            // A valid signature with an issuer other than the configured "idp" is also refused
            // with 403.
            assertEquals(403, query("oauth", "{}", bearer(key, "other-idp")).code);
            assertEquals(401, query("oauth", "{}", Map.of()).code);
        } finally {
            // Stopping the local key server in finally releases its port even when an assertion
            // fails.
            idp.stop(0);
        }
    }

    static Map<String, String> bearer(RSAKey key, String issuer) throws Exception {
        // The token is RS256-signed, carries the key's ID in its header and expires 60000 ms, one
        // minute, after creation.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().subject("alice").issuer(issuer).expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
        jwt.sign(new RSASSASigner(key));
        return Map.of("Authorization", "Bearer " + jwt.serialize());
    }

    @Test
    void swaggerAndStats() throws Exception {
        File dir = gen("g1", "\"authMethod\": \"PUBLIC\", ", "pg");
        s.deployService("nodoc", dir, "", null);
        // No openapi.json in the generation means no swagger route, so the request gets 404.
        assertEquals(404, s.get("/public/api/v1/nodoc/swagger").code);
        Files.writeString(new File(dir, "openapi.json").toPath(), "{\"openapi\": \"3.0.0\"}");
        // The same directory is deployed again under a new id after openapi.json was added, so
        // only "doc" serves the document.
        s.deployService("doc", dir, "", null);
        TestServer.Resp r = s.get("/public/api/v1/doc/swagger");
        assertEquals(200, r.code, r.body);
        assertEquals("3.0.0", JsonParser.parseString(r.body).getAsJsonObject().get("openapi").getAsString());

        // Two queries on a freshly deployed service must show up as exactly 2 requests in the
        // stats for endpoint "q".
        rows(query("doc", "{}", Map.of()), 0);
        rows(query("doc", "{}", Map.of()), 0);
        JsonObject stats = admin("GET", "/admin/api/services/doc/stats", null).json();
        assertEquals(2, stats.getAsJsonObject("endpoints").getAsJsonObject("q").get("requests").getAsInt(), stats.toString());
    }
}
