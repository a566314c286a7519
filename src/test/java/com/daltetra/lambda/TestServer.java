/*
 * Runs the server main class in a child JVM on a fresh temporary home, whose config/server.json is
 * copied from conf/server.json and optionally edited first. start builds the home and environment
 * and then calls launch. launch picks a port, starts the JVM and polls ping until it answers 200.
 * The get, post and delete calls go through request, with an API key as HTTP Basic user. restart,
 * stop and close kill the child and its descendants. deployService drives the admin API to create
 * a service, import a generation and switch to it.
 */
package com.daltetra.lambda;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Test helper: runs LambdaServerMain in a child JVM, as the README starts it, on a fresh home
 * made from conf/server.json.
 */
public class TestServer implements AutoCloseable {
    public final File home;
    /**
     * Kept so that restart launches with the same variables; DKU_APIMAIN_PORT is added separately
     * on each launch.
     */
    public final Map<String, String> env = new HashMap<>();
    /**
     * Reassigned on every launch, so it changes after restart.
     */
    public int port;
    /**
     * The first "keys" entry's key in the config as edited, so it is a hash when the edit stores
     * hashes.
     */
    public String adminKey;
    /** The main class that the child JVM runs, and its arguments. */
    private final List<String> main = new ArrayList<>();
    private Process process;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public static class Resp {
        public int code;
        public String body;
        public Map<String, List<String>> headers;

        /**
         * Throws if the body is not a JSON object, for example a JSON array.
         */
        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return code + " " + body;
        }
    }

    private TestServer(File home) {
        this.home = home;
    }

    public static TestServer start() throws Exception {
        return start(Map.of(), c -> {});
    }

    /** Runs LambdaServerMain, or the main class and arguments given. */
    public static TestServer start(Map<String, String> extraEnv, Consumer<JsonObject> serverJsonEdit, String... mainClassAndArgs) throws Exception {
        File home = Files.createTempDirectory("apinode-test").toFile();
        new File(home, "config").mkdirs();
        // Read relative to the working directory, so tests must run from the project root.
        JsonObject config = JsonParser.parseString(Files.readString(new File("conf/server.json").toPath())).getAsJsonObject();
        serverJsonEdit.accept(config);
        Files.writeString(new File(home, "config/server.json").toPath(), config.toString());
        TestServer s = new TestServer(home);
        // Read after the edit, so it matches the key the child will load.
        s.adminKey = findAdminKey(config);
        s.env.put("DIP_HOME", home.getAbsolutePath());
        s.env.put("DKU_LAMBDA_HOME", home.getAbsolutePath());
        s.env.put("DKUINSTALLDIR", new File("").getAbsolutePath());
        // Added last, so extra variables override the three home variables.
        s.env.putAll(extraEnv);
        // With no arguments the child runs LambdaServerMain; otherwise the first argument is the
        // main class and the rest are its arguments.
        s.main.addAll(mainClassAndArgs.length > 0 ? List.of(mainClassAndArgs) : List.of("com.daltetra.lambda.LambdaServerMain"));
        s.launch();
        return s;
    }

    /**
     * Depth-first search through nested objects for the first "keys" array whose first element has
     * a "key". Arrays are not searched inside, so a "keys" array deeper inside another array is
     * not found. It returns null when nothing matches.
     */
    private static String findAdminKey(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("keys") && entry.getValue().isJsonArray()) {
                    JsonArray keys = entry.getValue().getAsJsonArray();
                    // Assumes the first element is an object; any other type throws.
                    if (keys.size() > 0 && keys.get(0).getAsJsonObject().has("key")) {
                        return keys.get(0).getAsJsonObject().get("key").getAsString();
                    }
                }
                // Also runs after a "keys" array that failed the check, and returns null for it
                // since arrays are not searched.
                String found = findAdminKey(entry.getValue());
                if (found != null) return found;
            }
        }
        return null;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed so the child can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private void launch() throws Exception {
        port = freePort();
        // Under Maven Surefire the test class path is in surefire.test.class.path, so the child
        // sees the same classes as the tests.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(), "-cp", cp));
        command.addAll(main);
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().putAll(env);
        // Set after env so that it always wins over a port given in env.
        pb.environment().put("DKU_APIMAIN_PORT", String.valueOf(port));
        pb.redirectErrorStream(true);
        // Appends so that a restart keeps the earlier run's output in the same log.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "server.log")));
        process = pb.start();
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            // A child that has died will never answer, so the loop stops at once and shows the
            // log.
            if (!process.isAlive()) {
                throw new IllegalStateException("Server exited with " + process.exitValue() + ":\n" + log());
            }
            try {
                // IOException means nothing is listening yet; any other failure ends launch.
                if (get("/public/api/v1/ping").code == 200) return;
            } catch (IOException ignored) {
                // not listening yet
            }
            Thread.sleep(300);
        }
        throw new IllegalStateException("Server did not start:\n" + log());
    }

    public void restart() throws Exception {
        stop();
        launch();
    }

    /**
     * Stops the child started by the last launch; calling it again only waits on an ended process.
     */
    public void stop() throws InterruptedException {
        if (process != null) {
            // Descendants are killed first, while they can still be found through the JVM's
            // process handle.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            // Waits until the JVM has ended, so a following launch cannot overlap with it.
            process.waitFor();
        }
    }

    public String log() throws IOException {
        File f = new File(home, "server.log");
        return f.exists() ? Files.readString(f.toPath()) : "";
    }

    public Resp get(String path) throws Exception {
        return request("GET", path, null, apiKeyHeaders(null));
    }

    public Resp get(String path, String apiKey) throws Exception {
        return request("GET", path, null, apiKeyHeaders(apiKey));
    }

    public Resp post(String path, String body) throws Exception {
        return request("POST", path, body, apiKeyHeaders(null));
    }

    public Resp post(String path, String body, String apiKey) throws Exception {
        return request("POST", path, body, apiKeyHeaders(apiKey));
    }

    public Resp delete(String path, String apiKey) throws Exception {
        return request("DELETE", path, null, apiKeyHeaders(apiKey));
    }

    /**
     * The key is the Basic user name with an empty password: key "k" gives "Basic " plus the
     * Base64 of "k:". A null key gives no header.
     */
    public static Map<String, String> apiKeyHeaders(String apiKey) {
        Map<String, String> headers = new HashMap<>();
        if (apiKey != null) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return headers;
    }

    public Resp request(String method, String path, String body, Map<String, String> headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .timeout(Duration.ofSeconds(120))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) b.header("Content-Type", "application/json");
        headers.forEach(b::header);
        HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
        Resp resp = new Resp();
        resp.code = r.statusCode();
        resp.body = r.body();
        resp.headers = r.headers().map();
        return resp;
    }

    /**
     * Creates the service unless it exists, imports the generation (a zip, or a folder zipped here) and
     * switches to it with that query string and body; returns the imported generation's folder.
     */
    public File deployService(String serviceId, File generationZipOrFolder, String switchQuery, String switchBody) throws Exception {
        // A folder is zipped first; any other file is taken to be a zip already.
        File zip = generationZipOrFolder.isDirectory() ? zipGeneration(generationZipOrFolder) : generationZipOrFolder;
        Resp r = post("/admin/api/services/" + serviceId, "{}", adminKey);
        // A service left by an earlier deploy is reused; any other failure stops the deploy.
        if (r.code != 200 && !r.body.contains("already exists")) throw new IllegalStateException("create: " + r);
        JsonObject body = new JsonObject();
        // The nanoTime suffix gives each import its own generation id, so repeated deploys to one
        // service do not collide.
        String generationId = "gen-" + System.nanoTime();
        body.addProperty("archivePath", zip.getAbsolutePath());
        body.addProperty("generationId", generationId);
        r = post("/admin/api/services/" + serviceId + "/generations", body.toString(), adminKey);
        if (r.code != 200) throw new IllegalStateException("import: " + r);
        // switchQuery is appended directly to the path, and switchBody may be null for no body.
        r = post("/admin/api/services/" + serviceId + "/switch-to-newest" + switchQuery, switchBody, adminKey);
        if (r.code != 200) throw new IllegalStateException("switch: " + r);
        // The folder follows the server's services/<id>/gens/<generationId> layout; the server is
        // not asked whether it exists.
        return new File(home, "services/" + serviceId + "/gens/" + generationId);
    }

    /** Zips the folder's content at the archive's root. */
    public static File zipGeneration(File folder) throws IOException {
        File zip = Files.createTempFile("generation", ".zip").toFile();
        java.nio.file.Path root = folder.toPath();
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
             java.util.stream.Stream<java.nio.file.Path> files = Files.walk(root)) {
            // Only regular files become entries, so empty folders are left out of the archive.
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the folder and use "/": folder/endpoint-f/code.py
                // becomes endpoint-f/code.py.
                zos.putNextEntry(new java.util.zip.ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, zos);
                zos.closeEntry();
            }
        }
        return zip;
    }

    @Override
    public void close() throws Exception {
        stop();
    }
}
