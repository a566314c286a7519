package com.daltetra.lambda.codeenvs;

import static com.daltetra.lambda.OpsTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Code envs that generations bundle, unmanaged ones, the global cache and the dev server's host envs. */
public class CodeEnvsTest {
    static final String WHERE = "import sys\ndef f():\n    return {'prefix': sys.prefix, 'base': sys.base_prefix}\n";

    static Path live(File gen) throws Exception {
        return Files.readSymbolicLink(new File(gen, "endpoint-f/python-env-live").toPath());
    }

    static void venv(File dir) throws Exception {
        assertEquals(0, new ProcessBuilder("python3", "-m", "venv", "--without-pip", dir.getAbsolutePath()).start().waitFor());
    }

    @Test
    void bundledEnvIsBuiltReusedRebuiltAndCleaned() throws Exception {
        try (TestServer s = TestServer.start()) {
            File gen = pyGen(WHERE, "e", "{\"pythonInterpreter\": null}");
            File g1 = deploy(s, "svc", gen, "", null);
            JsonObject where = run(s, "svc", "{}");
            assertEquals(new File(g1, "endpoint-f/python-env-live/env").getAbsolutePath(), where.get("prefix").getAsString());
            assertNotEquals(where.get("prefix"), where.get("base"));
            assertTrue(live(g1).endsWith("v1") && live(g1).startsWith(new File(s.home, "code-envs-cache").toPath()), live(g1).toString());

            assertEquals(live(g1), live(deploy(s, "svc", gen, "", null)));
            Path v2 = live(deploy(s, "svc", gen, "?forceRebuildEnv=true", null));
            assertEquals(live(g1).resolveSibling("v2"), v2);

            TestServer.Resp r = s.delete("/admin/api/cached-code-envs", s.adminKey);
            assertEquals("[\"" + live(g1) + "\"]", r.json().get("removed").toString());
            assertFalse(Files.exists(live(g1)));
            assertTrue(Files.isRegularFile(v2.resolve("env/bin/python")));
        }
    }

    @Test
    void unmanagedEnvIsLinkedAsItIs() throws Exception {
        try (TestServer s = TestServer.start()) {
            File unmanaged = new File(s.home, "unmanaged-code-envs/python/svc/f");
            venv(new File(unmanaged, "env"));
            File g = deploy(s, "svc", pyGen(WHERE, "e", "{}"), "", null);
            assertEquals(unmanaged.toPath(), live(g));
            assertEquals(new File(g, "endpoint-f/python-env-live/env").getAbsolutePath(), run(s, "svc", "{}").get("prefix").getAsString());
            assertFalse(new File(s.home, "code-envs-cache").exists());
        }
    }

    @Test
    void globalCacheCallsNeedTheFlag() throws Exception {
        File exported = exportedEnv(Files.createTempDirectory("env").toFile(), "{\"a\": 1}");
        File registered = exportedEnv(Files.createTempDirectory("env").toFile(), "{\"b\": 1}");
        File built = Files.createTempDirectory("built").toFile();
        venv(built);
        String create = "/admin/api/cached-code-envs?language=python&fileDir=" + exported;
        String register = "/admin/api/register-global-code-env?language=python&exportedEnvDir=" + registered + "&builtEnvDir=" + built;
        try (TestServer s = TestServer.start()) {
            assertTrue(s.post(create, null, s.adminKey).body.contains("Global cache not enabled"));
            assertTrue(s.post(register, null, s.adminKey).body.contains("Global cache not enabled"));
        }
        try (TestServer s = TestServer.start(Map.of("DKU_FEATURE_FLAGS", "apinode_codeenvs_global_cache"), c -> {})) {
            assertEquals(200, s.post(create, null, s.adminKey).code);
            assertEquals(200, s.post(register, null, s.adminKey).code);
            File g = deploy(s, "svc", pyGen(WHERE, "e", "{\"b\": 1}"), "", null);
            assertEquals(built.toPath(), Files.readSymbolicLink(live(g).resolve("env")));
            assertTrue(live(g).startsWith(new File(s.home, "global-code-envs-cache").toPath()));
            assertEquals(2, new File(s.home, "global-code-envs-cache").list().length);
            run(s, "svc", "{}");
        }
    }

    @Test
    void devServerLinksTheHostEnvOrFallsBackToImport() throws Exception {
        File host = Files.createTempDirectory("host").toFile();
        venv(new File(host, "code-envs/python/h/env"));
        exportedEnv(new File(host, "code-envs/python/h"), "{}");
        try (TestServer s = TestServer.start(Map.of("DKU_HOST_NODE_DATADIR", host.getAbsolutePath()), c -> {
            JsonObject dev = new JsonObject();
            dev.addProperty("hostNodeType", "DESIGN");
            dev.addProperty("projectKey", "P");
            c.add("devLambdaServerSettings", dev);
        })) {
            File g = deploy(s, "svc", pyGen(WHERE, "h", "{}"), "", null);
            assertEquals(new File(host, "code-envs/python/h/env").toPath(), Files.readSymbolicLink(new File(g, "endpoint-f/python-env-live/env").toPath()));
            run(s, "svc", "{}");
            assertTrue(live(deploy(s, "svc2", pyGen(WHERE, "missing", "{}"), "", null)).startsWith(new File(s.home, "code-envs-cache").toPath()));
        }
    }
}
