package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** PY_FUNCTION generations and the stubs/ stand-ins, for the code env, model cache and activity tests. */
public class OpsTestSupport {
    public static String python() throws Exception {
        Process p = new ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** A PUBLIC generation whose PY_FUNCTION endpoint "f" runs f of code; envName is bundled with the given desc.json. */
    public static File pyGen(String code, String envName, String desc) throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        new File(dir, "endpoint-f").mkdirs();
        Files.writeString(new File(dir, "endpoint-f/code.py").toPath(), code);
        Files.writeString(new File(dir, "service.json").toPath(), "{\"authMethod\": \"PUBLIC\", \"endpoints\": [{\"id\": \"f\", "
                + "\"type\": \"PY_FUNCTION\", \"userFunctionName\": \"f\"" + (envName == null ? "" : ", \"envName\": \"" + envName + "\"") + "}]}");
        if (envName != null) {
            exportedEnv(new File(dir, "code-envs/python/" + envName), desc);
        }
        return dir;
    }

    /** An exported Python env that lists no packages. */
    public static File exportedEnv(File dir, String desc) throws Exception {
        new File(dir, "desc/spec").mkdirs();
        Files.writeString(new File(dir, "desc/desc.json").toPath(), desc);
        Files.writeString(new File(dir, "desc/spec/requirements.txt").toPath(), "");
        return dir;
    }

    /** Creates the service when new, imports the generation and switches to it; returns the generation's folder. */
    public static File deploy(TestServer s, String serviceId, File gen, String switchQuery, String switchBody) throws Exception {
        s.post("/admin/api/services/" + serviceId, "{}", s.adminKey);
        String id = "g" + System.nanoTime();
        TestServer.Resp r = s.post("/admin/api/services/" + serviceId + "/generations", "{\"archivePath\": \""
                + TestServer.zipGeneration(gen).getAbsolutePath() + "\", \"generationId\": \"" + id + "\"}", s.adminKey);
        assertEquals(200, r.code, r.body);
        r = s.post("/admin/api/services/" + serviceId + "/switch-to-newest" + switchQuery, switchBody, s.adminKey);
        assertEquals(200, r.code, r.body);
        return new File(s.home, "services/" + serviceId + "/gens/" + id);
    }

    public static JsonObject run(TestServer s, String serviceId, String params) throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/" + serviceId + "/f/run", params);
        assertEquals(200, r.code, r.body);
        return r.json().getAsJsonObject("response");
    }

    /** A stand-in of stubs/ running on 127.0.0.1. */
    public static class Stub implements AutoCloseable {
        public final Process process;
        public final int port;

        public Stub(String script, String... args) throws Exception {
            List<String> cmd = new ArrayList<>(List.of("python3", "stubs/" + script));
            cmd.addAll(List.of(args));
            process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            port = Integer.parseInt(line.replace("listening on ", ""));
        }

        @Override
        public void close() {
            process.destroyForcibly();
        }
    }
}
