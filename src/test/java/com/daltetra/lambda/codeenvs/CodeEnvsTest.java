/*
 * Deploys Python and R generations on a TestServer and checks where each endpoint's
 * python-env-live symlink points. Depending on the setup, it should point at a per-service
 * unmanaged env, at a versioned entry in code-envs-cache, at an entry in global-code-envs-cache
 * when the feature flag is set, or at a host node's env on a dev server. Each test builds its
 * generation with pyGen or exportedEnv from OpsTestSupport and deploys it with deployService. It
 * then reads the symlinks on disk, not only the HTTP replies. The venv helper needs python3 on the
 * PATH.
 */
package com.daltetra.lambda.codeenvs;

import static com.daltetra.lambda.OpsTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Code envs that generations bundle, unmanaged ones, the global cache and the dev server's host envs. */
public class CodeEnvsTest {
    /**
     * Endpoint body that returns sys.prefix, so a call reveals which interpreter environment ran
     * the function.
     */
    static final String WHERE = "import sys\ndef f():\n    return {'prefix': sys.prefix}\n";

    /**
     * Resolves one level of the endpoint-f/python-env-live symlink of a deployed generation
     * directory. readSymbolicLink throws if the path is not a link, which fails the test.
     */
    static Path live(File gen) throws Exception {
        return Files.readSymbolicLink(new File(gen, "endpoint-f/python-env-live").toPath());
    }

    /**
     * Creates a virtualenv without pip at dir and asserts that python3 exited with 0. waitFor
     * blocks until the process ends. Returns dir so calls can chain.
     */
    static File venv(File dir) throws Exception {
        assertEquals(0, new ProcessBuilder("python3", "-m", "venv", "--without-pip", dir.getAbsolutePath()).start().waitFor());
        return dir;
    }

    @Test
    void bundledEnvIsBuiltReusedRebuiltAndCleanedAndUnmanagedEnvIsLinked() throws Exception {
        try (TestServer s = TestServer.start()) {
            // The env sits under unmanaged-code-envs/python/svc2/f/env, so unmanaged is the
            // directory holding env, and svc2's live link must point at that directory.
            File unmanaged = venv(new File(s.home, "unmanaged-code-envs/python/svc2/f/env")).getParentFile();
            assertEquals(unmanaged.toPath(), live(s.deployService("svc2", pyGen(WHERE, "e", "{}"), "", null)));
            File gen = pyGen(WHERE, "e", "{}");
            File g1 = s.deployService("svc", gen, "", null);
            // sys.prefix is the path through the live link, not its resolved target, so the kernel
            // was started through python-env-live/env.
            assertEquals(new File(g1, "endpoint-f/python-env-live/env").getAbsolutePath(), run(s, "svc", "{}").get("prefix").getAsString());
            // The live link names a version directory whose grandparent is code-envs-cache.
            assertEquals(new File(s.home, "code-envs-cache").toPath(), live(g1).getParent().getParent());

            // Redeploying the same generation keeps the same cached version. forceRebuildEnv=true
            // builds a sibling directory named v2 next to it.
            assertEquals(live(g1), live(s.deployService("svc", gen, "", null)));
            Path v2 = live(s.deployService("svc", gen, "?forceRebuildEnv=true", null));
            assertEquals(live(g1).resolveSibling("v2"), v2);

            // The delete returns exactly one removed path, the first version now superseded by v2.
            // The check after it shows that v2 keeps its interpreter.
            assertEquals("[\"" + live(g1) + "\"]", s.delete("/admin/api/cached-code-envs", s.adminKey).json().get("removed").toString());
            assertFalse(Files.exists(live(g1)));
            assertTrue(Files.isRegularFile(v2.resolve("env/bin/python")));
        }
    }

    @Test
    void rEnvWhosePackageFailsToInstallIsNotReady() throws Exception {
        // Built by hand as an R function endpoint whose env is named r.
        File gen = Files.createTempDirectory("gen").toFile();
        new File(gen, "endpoint-f").mkdirs();
        Files.writeString(new File(gen, "endpoint-f/code.R").toPath(), "f <- function() 1");
        Files.writeString(new File(gen, "service.json").toPath(), "{\"authMethod\": \"PUBLIC\", \"endpoints\": [{\"id\": \"f\","
                + " \"type\": \"R_FUNCTION\", \"userFunctionName\": \"f\", \"envName\": \"r\"}]}");
        // packages.txt lists a package that cannot be installed, so building the env through
        // Rscript fails.
        Files.writeString(new File(exportedEnv(new File(gen, "code-envs/R/r"), "{}"), "desc/spec/packages.txt").toPath(), "nosuchpackage\n");
        try (TestServer s = TestServer.start()) {
            s.deployService("svc", gen, "", null);
            // The deploy call still returns, and the simple liveness route reports the start
            // failure.
            TestServer.Resp alive = s.get("/monitoring/api/svc/isAliveSimple");
            assertTrue(alive.body.contains("failed to start: Command Rscript failed"), alive.toString());
            // No ready.txt anywhere in the cache, so the failed build was never marked ready.
            try (Stream<Path> built = Files.walk(new File(s.home, "code-envs-cache").toPath())) {
                assertTrue(built.noneMatch(p -> p.endsWith("ready.txt")));
            }
        }
    }

    @Test
    void globalCacheCallsNeedTheFlag() throws Exception {
        // An already built venv whose path is sent as builtEnvDir. The deployed env must link to
        // it.
        File built = venv(Files.createTempDirectory("built").toFile());
        // create exports an env from {}, while register uses {"b": 1}, the same JSON the later
        // generation is built with.
        String create = "/admin/api/cached-code-envs?language=python&fileDir=" + exportedEnv(Files.createTempDirectory("env").toFile(), "{}");
        String register = "/admin/api/register-global-code-env?language=python&builtEnvDir=" + built + "&exportedEnvDir="
                + exportedEnv(Files.createTempDirectory("env").toFile(), "{\"b\": 1}");
        try (TestServer s = TestServer.start()) {
            // Without the feature flag, both admin calls answer with this message instead of
            // acting.
            assertTrue(s.post(create, null, s.adminKey).body.contains("Global cache not enabled"));
            assertTrue(s.post(register, null, s.adminKey).body.contains("Global cache not enabled"));
        }
        // A second server, started with the apinode_codeenvs_global_cache flag in
        // DKU_FEATURE_FLAGS.
        try (TestServer s = TestServer.start(Map.of("DKU_FEATURE_FLAGS", "apinode_codeenvs_global_cache"), c -> {})) {
            assertEquals(200, s.post(create, null, s.adminKey).code);
            assertEquals(200, s.post(register, null, s.adminKey).code);
            File g = s.deployService("svc", pyGen(WHERE, "e", "{\"b\": 1}"), "", null);
            assertEquals(new File(s.home, "global-code-envs-cache").toPath(), live(g).getParent().getParent());
            // The env inside the global cache entry is a symlink to the registered builtEnvDir.
            assertEquals(built.toPath(), Files.readSymbolicLink(live(g).resolve("env")));
            assertEquals(2, new File(s.home, "global-code-envs-cache").list().length);
        }
    }

    @Test
    void devServerLinksTheHostEnvOrFallsBackToImport() throws Exception {
        File host = Files.createTempDirectory("host").toFile();
        // A host datadir laid out with code-envs/python/h, holding both a built env and its
        // exported description.
        File hostEnv = venv(new File(host, "code-envs/python/h/env"));
        exportedEnv(new File(host, "code-envs/python/h"), "{}");
        JsonObject dev = new JsonObject();
        dev.addProperty("hostNodeType", "DESIGN");
        // DKU_HOST_NODE_DATADIR plus devLambdaServerSettings with hostNodeType DESIGN make the
        // server look up envs on the host.
        try (TestServer s = TestServer.start(Map.of("DKU_HOST_NODE_DATADIR", host.toString()), c -> c.add("devLambdaServerSettings", dev))) {
            File g = s.deployService("svc", pyGen(WHERE, "h", "{}"), "", null);
            // An env named h exists on the host, so the generation's env links straight to the
            // host venv.
            assertEquals(hostEnv.toPath(), Files.readSymbolicLink(new File(g, "endpoint-f/python-env-live/env").toPath()));
            run(s, "svc", "{}");
            // There is no host env named missing, so the deploy imports the generation's own env
            // into code-envs-cache instead.
            File fallback = s.deployService("svc2", pyGen(WHERE, "missing", "{}"), "", null);
            assertEquals(new File(s.home, "code-envs-cache").toPath(), live(fallback).getParent().getParent());
        }
    }
}
