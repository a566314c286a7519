/*
 * Runs one TestServer for the whole class with HF_ENDPOINT aimed at a local Stub serving a hub
 * directory. Setup imports a zip of two models into the model cache. It then deploys a Python
 * function that calls the server's /lambda-intercom/ml/hf routes back, using the secret from
 * LAMBDA_INTERCOM_API_SECRET. The tests check lookups, downloads, errors and the secret through
 * that function. The cache is shared state: the download test adds org/remote, and the clearing
 * test empties the cache and then re-imports the archive so later tests still find a and b.
 */
package com.daltetra.lambda.modelcache;

import static com.daltetra.lambda.OpsTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The model cache: archive imports, the intercom that endpoint code calls, downloads from the hub stand-in. */
public class ModelCacheTest {
    static TestServer s;
    static Stub hub;
    static File archive;

    /** f calls an intercom route with the secret that the kernel gets, and answers the reply or its status. */
    static String intercom(String route, String key) throws Exception {
        // The result is the JSON text of the function's reply, so assertions compare whole
        // strings.
        return run(s, "svc", "{\"route\": \"" + route + "\", \"key\": \"" + key + "\"}").toString();
    }

    static void importArchive() throws Exception {
        // The import reply lists each model with its key and local path. The key org/a is stored
        // under the directory org--a.
        String imported = s.post("/admin/api/model-cache?modelArchivePath=" + archive, null, s.adminKey).body;
        assertTrue(imported.contains("{\"modelKey\":\"org/a\",\"localPath\":\"" + new File(s.home, "model-cache/org--a/model")), imported);
        // Model b has a key without a slash and lands under model-cache/b.
        assertTrue(new File(s.home, "model-cache/b/model/w.bin").isFile(), imported);
    }

    @BeforeAll
    static void start() throws Exception {
        File hubRoot = Files.createTempDirectory("hub").toFile();
        new File(hubRoot, "org/remote").mkdirs();
        Files.writeString(new File(hubRoot, "org/remote/README.md").toPath(), "base_model: org/base\n");
        // The hub serves only org/remote, whose README names org/base as its base model.
        hub = new Stub("hf_hub_stub.py", hubRoot.toString());
        s = TestServer.start(Map.of("DKUPYTHONBIN", python(), "HF_ENDPOINT", "http://127.0.0.1:" + hub.port), c -> {});
        File models = Files.createTempDirectory("models").toFile();
        for (String m : new String[]{"a", "b"}) {
            new File(models, m + "/model").mkdirs();
            Files.writeString(new File(models, m + "/model/w.bin").toPath(), m);
        }
        // b declares org/a as its base model, which the base-model-key route later returns for b.
        Files.writeString(new File(models, "a/metadata.json").toPath(), "{\"modelKey\": \"org/a\"}");
        Files.writeString(new File(models, "b/metadata.json").toPath(), "{\"modelKey\": \"b\", \"baseModelKey\": \"org/a\"}");
        archive = TestServer.zipGeneration(models);
        importArchive();
        // The function builds the intercom URL from DKU_APIMAIN_PORT. It uses POST for
        // download-model and GET otherwise, maps an empty body to null, and turns an HTTP error
        // into its status code.
        s.deployService("svc", pyGen("import json, os, urllib.request as u\ndef f(route, key):\n"
                + "    r = u.Request('http://127.0.0.1:%s/lambda-intercom/ml/hf/%s?modelKey=%s' % (os.environ['DKU_APIMAIN_PORT'], route, key),\n"
                + "        method='POST' if route == 'download-model' else 'GET', headers={'X-DKU-PythonIntercomApiSecret': os.environ['LAMBDA_INTERCOM_API_SECRET']})\n"
                + "    try:\n        return {'r': json.loads(u.urlopen(r).read() or 'null')}\n"
                + "    except u.HTTPError as e:\n        return {'status': e.code}\n", null, null), "", null);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
        hub.close();
    }

    @Test
    void endpointCodeGetsCachedModelThroughTheIntercom() throws Exception {
        // local-path answers the directory holding the cached files of b.
        assertEquals("{\"r\":{\"modelPath\":\"" + new File(s.home, "model-cache/b/model") + "\"}}", intercom("model/local-path", "b"));
        assertEquals("{\"r\":\"org/a\"}", intercom("model/base-model-key", "b"));
        // metadata lists the files of the cached model.
        assertTrue(intercom("model/metadata", "b").contains("\"files\":[\"w.bin\"]"));
    }

    @Test
    void uncachedModelIsDownloadedFromTheHub() throws Exception {
        // Not yet cached, so local-path answers an empty object rather than an error.
        assertEquals("{\"r\":{}}", intercom("model/local-path", "org/remote"));
        assertEquals("{}", intercom("download-model", "org/remote"), "a 200 with no body");
        // Downloaded files land under org--remote, the same key-to-directory mapping that imports
        // use.
        assertTrue(new File(s.home, "model-cache/org--remote/model/README.md").isFile());
        // The base model key comes from the base_model line of the downloaded README.
        assertEquals("{\"r\":\"org/base\"}", intercom("model/base-model-key", "org/remote"));
    }

    @Test
    void unknownModelIsAnError() throws Exception {
        // A key the hub lacks gives 400 for both download and metadata.
        assertEquals("{\"status\":400}", intercom("download-model", "org/unknown"));
        assertEquals("{\"status\":400}", intercom("model/metadata", "org/unknown"));
    }

    @Test
    void intercomWithoutTheSecretIsRefused() throws Exception {
        // Called directly, without the secret header, the intercom answers 403.
        assertEquals(403, s.get("/lambda-intercom/ml/hf/model/local-path?modelKey=b").code);
    }

    @Test
    void clearingEmptiesTheCache() throws Exception {
        assertEquals(200, s.delete("/admin/api/model-cache", s.adminKey).code);
        // Clearing removes imported models too, so org/a is no longer found.
        assertEquals("{\"r\":{}}", intercom("model/local-path", "org/a"));
        // Re-imported so tests that run later still find a and b.
        importArchive();
    }
}
