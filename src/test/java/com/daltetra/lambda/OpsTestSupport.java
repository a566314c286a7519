/*
 * Supplies helpers for the lambda tests. They locate the machine's python3 and write test files.
 * They also build a generation folder holding one PY_FUNCTION endpoint "f", with an optional
 * exported code env, and call that endpoint on a TestServer. Stub starts a Python script from
 * stubs/ and reads the port it prints before the test talks to it.
 */
package com.daltetra.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** The machine's Python, test files, PY_FUNCTION generations and the stubs/ stand-ins. */
public class OpsTestSupport {
    public static String python() throws Exception {
        // Asks python3 itself for its executable path; trim drops the newline that print adds.
        return new String(new ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start().getInputStream().readAllBytes()).trim();
    }

    /** Writes the file, with its parent folders, the content's single quotes made double. */
    public static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        // The swap lets tests write JSON or Python text inside Java strings without escaping:
        // {'a': 1} is written as {"a": 1}. Every single quote in the content is changed, including
        // quotes inside code.
        Files.writeString(f.toPath(), content.replace('\'', '"'));
    }

    /** A PUBLIC generation whose PY_FUNCTION endpoint "f" runs f of code, in env envName (bundled with that desc) if not null. */
    public static File pyGen(String code, String envName, String desc) throws Exception {
        File dir = Files.createTempDirectory("gen").toFile();
        new File(dir, "endpoint-f").mkdirs();
        Files.writeString(new File(dir, "endpoint-f/code.py").toPath(), code);
        // When envName is null, the concatenation inserts the text null, which gives JSON null.
        // "py" gives "envName": "py".
        Files.writeString(new File(dir, "service.json").toPath(), "{\"authMethod\": \"PUBLIC\", \"endpoints\": [{\"id\": \"f\", "
                + "\"type\": \"PY_FUNCTION\", \"userFunctionName\": \"f\", \"envName\": " + (envName == null ? null : "\"" + envName + "\"") + "}]}");
        if (envName != null) {
            // The env sits under code-envs/python/<envName> inside the generation, with the given
            // desc.
            exportedEnv(new File(dir, "code-envs/python/" + envName), desc);
        }
        return dir;
    }

    public static File exportedEnv(File dir, String desc) throws Exception {
        // Creating desc/spec also creates desc, which desc.json is written into next.
        new File(dir, "desc/spec").mkdirs();
        Files.writeString(new File(dir, "desc/desc.json").toPath(), desc);
        // An empty requirements file is enough for the env folder's layout.
        Files.writeString(new File(dir, "desc/spec/requirements.txt").toPath(), "");
        return dir;
    }

    public static JsonObject run(TestServer s, String serviceId, String params) throws Exception {
        // The endpoint id is always f, matching pyGen; serviceId must be the service that the
        // generation was deployed to.
        TestServer.Resp r = s.post("/public/api/v1/" + serviceId + "/f/run", params);
        // A non-200 status fails the test, with the body as the failure message.
        assertEquals(200, r.code, r.body);
        return r.json().getAsJsonObject("response");
    }

    /** A stand-in of stubs/, started on 127.0.0.1. */
    public static class Stub implements AutoCloseable {
        final Process process;
        public final int port;

        public Stub(String... scriptAndArgs) throws Exception {
            // The script name is taken relative to the working directory. The second argument is
            // passed through, or "0" when none is given.
            process = new ProcessBuilder("python3", "stubs/" + scriptAndArgs[0], scriptAndArgs.length > 1 ? scriptAndArgs[1] : "0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The script's first stdout line must be "listening on <port>". If the script exits
            // before printing it, readLine returns null and the constructor throws.
            port = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine().replace("listening on ", ""));
        }

        @Override
        public void close() {
            // Kills only the python3 process, not any child it started.
            process.destroyForcibly();
        }
    }
}
