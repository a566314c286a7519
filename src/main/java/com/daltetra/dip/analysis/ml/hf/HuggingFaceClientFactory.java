/*
 * newClient reads the endpoint variable on each call and returns a client bound to that address.
 * The client sends GET requests through one redirect-following HTTP client and checks each status.
 * It then either parses the JSON model description or streams a file to disk. Statuses 401 and 404
 * surface as IllegalArgumentException, and any other non-2xx status as IOException.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.apache.commons.lang.StringUtils;

/**
 * Makes clients of the Hugging Face hub. The hub's address comes from the HF_ENDPOINT environment
 * variable, as with the hub's own client.
 */
public class HuggingFaceClientFactory {
    public HuggingFaceClient newClient() {
        // A missing or blank variable falls back to the public hub address.
        String endpoint = StringUtils.defaultIfBlank(System.getenv("HF_ENDPOINT"), "https://huggingface.co");
        // One trailing slash is removed, because every request path starts with a slash. An
        // endpoint ending in "/" plus "/api/models/x" would otherwise contain "//".
        return new HuggingFaceClient(StringUtils.removeEnd(endpoint, "/"));
    }

    public static class HuggingFaceClient {
        private final String endpoint;
        /**
         * Shared by all requests of this client. Redirects are followed except from HTTPS to HTTP,
         * and connecting may take up to 30 seconds.
         */
        private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30)).build();

        HuggingFaceClient(String endpoint) {
            this.endpoint = endpoint;
        }

        /** GET /api/models/{repoId}: the model's "sha", its files in "siblings", its "cardData". */
        public JsonObject getModelInfo(String repoId) throws IOException, InterruptedException {
            // A repoId such as "org/name" goes into the path unencoded, so its slash stays a path
            // separator.
            HttpResponse<String> resp = http.send(request("/api/models/" + repoId), HttpResponse.BodyHandlers.ofString());
            check(resp.statusCode(), repoId);
            // A body that is not a JSON object makes getAsJsonObject throw.
            return JsonParser.parseString(resp.body()).getAsJsonObject();
        }

        /** GET /{repoId}/resolve/{revision}/{file}, written to target. */
        public void downloadFile(String repoId, String revision, String file, Path target) throws IOException, InterruptedException {
            // Only the revision is URL-encoded. Revision "abc" and file "sub/w.bin" give
            // /org/name/resolve/abc/sub/w.bin.
            String path = "/" + repoId + "/resolve/" + URLEncoder.encode(revision, StandardCharsets.UTF_8) + "/" + file;
            // The body arrives as a stream, so a large file is not held in memory.
            HttpResponse<InputStream> resp = http.send(request(path), HttpResponse.BodyHandlers.ofInputStream());
            // The stream is opened in try-with-resources, so it is closed even when check throws
            // on an error status.
            try (InputStream in = resp.body()) {
                check(resp.statusCode(), repoId + "/" + file);
                // Creates the parent folders that nested file names such as "sub/w.bin" need.
                Files.createDirectories(target.getParent());
                // REPLACE_EXISTING lets a repeated download overwrite a file already at the
                // target.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        private HttpRequest request(String path) {
            // Sets a ten-minute timeout on each request, on top of the client's connect limit.
            return HttpRequest.newBuilder(URI.create(endpoint + path)).timeout(Duration.ofMinutes(10)).GET().build();
        }

        private static void check(int status, String what) throws IOException {
            // 401 and 404 both become IllegalArgumentException, a different type from the
            // IOException thrown for other failures.
            if (status == 401 || status == 404) {
                throw new IllegalArgumentException("Model not found on the Hugging Face hub: " + what);
            } else if (status / 100 != 2) {
                // Integer division keeps the hundreds digit: 302 gives 3 and 503 gives 5, both
                // failing, while any 2xx gives 2 and passes.
                throw new IOException("Hugging Face hub answered HTTP " + status + " for " + what);
            }
        }
    }
}
