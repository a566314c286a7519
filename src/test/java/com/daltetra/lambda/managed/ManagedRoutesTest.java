/*
 * Calls one generation through the Vertex AI, Snowpark and SageMaker request formats under
 * /public/api/v1 and checks the translated answers and status codes. The generation holds a Java
 * regression model and two Python functions and is written once in @BeforeAll. Each test starts
 * its own TestServer with DKUPYTHONBIN set, so the Python endpoints can run. SageMaker calls name
 * no service, so that test creates and deletes services to control which ones are deployed at each
 * step.
 */
package com.daltetra.lambda.managed;

import static com.daltetra.lambda.OpsTestSupport.python;
import static com.daltetra.lambda.OpsTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SageMaker, Vertex AI and Snowpark routes over a Java prediction endpoint and Python functions. */
public class ManagedRoutesTest {
    /**
     * Generation directory shared by both tests, written once and deployed under several service
     * names.
     */
    static File gen;

    /** Endpoints p (predicts 1 + 2a), f (returns a + b) and cf (a custom-response function). */
    @BeforeAll
    static void generation() throws Exception {
        gen = Files.createTempDirectory("managed-gen").toFile();
        write(new File(gen, "models/m/dss_pipeline_meta.json"), "{'isValid': true}");
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(gen, "models/m/dss_pipeline_model.gz")))) {
            // Regression with intercept 1 and coefficient 2 on a: a=1 gives 3, a=2 gives 5, a=3
            // gives 7 and a=5 gives 11.
            gz.write("{\"predictionType\": \"REGRESSION\", \"features\": [\"a\"], \"coefficients\": [2], \"intercept\": 1}".getBytes());
        }
        write(new File(gen, "endpoint-f/code.py"), "def run(a, b=0):\n    return {'sum': a + b}\n");
        // The hasCustomResponse endpoint returns a code, headers and body dict, which the
        // SageMaker route refuses below.
        write(new File(gen, "endpoint-cf/code.py"), "def run(**kw):\n    return {'code': 200, 'headers': [], 'body': 'x'}\n");
        write(new File(gen, "service.json"), "{'authMethod': 'PUBLIC', 'endpoints': [{'id': 'p', 'type': 'STD_PREDICTION', 'modelId': 'm',"
                + " 'useJava': true}, {'id': 'f', 'type': 'PY_FUNCTION', 'userFunctionName': 'run'},"
                + " {'id': 'cf', 'type': 'PY_FUNCTION', 'userFunctionName': 'run', 'hasCustomResponse': true}]}");
    }

    static JsonObject post(TestServer s, int code, String path, String body) throws Exception {
        // Turns every single quote into a double quote so bodies need no escaping. Any apostrophe
        // inside a value is rewritten too. On a status mismatch, the response body becomes the
        // failure message.
        TestServer.Resp r = s.post("/public/api/v1/" + path, body.replace('\'', '"'));
        assertEquals(code, r.code, r.body);
        return r.json();
    }

    @Test
    void vertexAIAndSnowpark() throws Exception {
        try (TestServer s = TestServer.start(java.util.Map.of("DKUPYTHONBIN", python()), c -> {})) {
            s.deployService("vx", gen, "", null);
            // The greedy leading .* makes the regex capture the last generationId in the listing.
            // This local gen shadows the static field.
            String gen = s.get("/admin/api/services/vx/generations", s.adminKey).body.replaceAll("(?s).*\"generationId\":\"([^\"]+)\".*", "$1");
            // forcedGeneration under parameters.dispatch pins the call to that generation.
            // Predictions come back in instance order, each with an ignored flag.
            assertEquals("[{'prediction':3.0,'ignored':false},{'prediction':7.0,'ignored':false}]".replace('\'', '"'), post(s, 200,
                    "vertex-ai/vx/p/predict", "{'instances': [{'a': 1}, {'a': 3}], 'parameters': {'dispatch': {'forcedGeneration': '" + gen + "'}}}")
                    .get("predictions").toString());
            // An unknown forced generation is a client error.
            post(s, 400, "vertex-ai/vx/p/predict", "{'instances': [{'a': 1}], 'parameters': {'dispatch': {'forcedGeneration': 'nope'}}}");
            // Each instance becomes the function's keyword arguments: {a:1} gives 1 with b
            // defaulting to 0, and {a:3, b:1} gives 4.
            assertEquals("[{'sum':1},{'sum':4}]".replace('\'', '"'),
                    post(s, 200, "vertex-ai/vx/f/predict", "{'instances': [{'a': 1}, {'a': 3, 'b': 1}]}").get("predictions").toString());
            // A body with no instances is a 400.
            post(s, 400, "vertex-ai/vx/f/predict", "{'parameters': {}}");

            // Answered in row order, with the row indexes.
            JsonArray rows = post(s, 200, "snowpark/vx/p/predict", "{'data': [[1, {'a': 1}], [0, {'a': 5}]]}").getAsJsonArray("data");
            // The first output row carries index 0 although it came second in the request. Its a=5
            // scores 1 + 2*5 = 11, nested under result.
            assertEquals(0, rows.get(0).getAsJsonArray().get(0).getAsInt());
            assertEquals(11.0, rows.get(0).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("result").get("prediction").getAsDouble());
            rows = post(s, 200, "snowpark/vx/f/predict", "{'data': [[1, {'a': 1}], [0, {'a': 5, 'b': 2}]]}").getAsJsonArray("data");
            // Function rows nest the return value under response instead of result. Index 1 has
            // a=1 and b defaulting to 0, so its sum is 1.
            assertEquals(1, rows.get(1).getAsJsonArray().get(0).getAsInt());
            assertEquals(1, rows.get(1).getAsJsonArray().get(1).getAsJsonObject().getAsJsonObject("response").get("sum").getAsInt());
            // A body without data is refused.
            post(s, 400, "snowpark/vx/f/predict", "{'rows': []}");
        }
    }

    @Test
    void sageMakerUsesTheOnlyServicesMainEndpoint() throws Exception {
        try (TestServer s = TestServer.start(java.util.Map.of("DKUPYTHONBIN", python()), c -> {})) {
            // Creating the service before deploying sets mainEndpointId, which decides which
            // endpoint SageMaker calls reach.
            assertEquals(200, s.post("/admin/api/services/sp", "{\"mainEndpointId\": \"p\"}", s.adminKey).code);
            s.deployService("sp", gen, "", null);
            // The second item, a=2, scores 1 + 2*2 = 5.
            assertEquals(5.0, post(s, 200, "sagemaker/invocations", "{'items': [{'features': {'a': 1}}, {'features': {'a': 2}}]}")
                    .getAsJsonArray("results").get(1).getAsJsonObject().get("prediction").getAsDouble());
            // Deleted so that the next service is again the only one deployed.
            s.delete("/admin/api/services/sp", s.adminKey);
            assertEquals(200, s.post("/admin/api/services/sf", "{\"mainEndpointId\": \"f\"}", s.adminKey).code);
            s.deployService("sf", gen, "", null);
            // A function main endpoint takes the whole body as its arguments: 2 + 5 = 7, under
            // response.
            assertEquals(7, post(s, 200, "sagemaker/invocations", "{'a': 2, 'b': 5}").getAsJsonObject("response").get("sum").getAsInt());
            s.delete("/admin/api/services/sf", s.adminKey);
            assertEquals(200, s.post("/admin/api/services/scf", "{\"mainEndpointId\": \"cf\"}", s.adminKey).code);
            s.deployService("scf", gen, "", null);
            // A custom-response main endpoint is refused with a 500.
            assertTrue(post(s, 500, "sagemaker/invocations", "{'a': 2}").get("message").getAsString().contains("Custom response"));
            // With scf and none both deployed, the route has no single service to pick and answers
            // 404.
            s.deployService("none", gen, "", null);
            assertTrue(post(s, 404, "sagemaker/invocations", "{'a': 2}").get("message").getAsString().contains("exactly one service"));
            s.delete("/admin/api/services/scf", s.adminKey);
            // Once scf is deleted only none remains, and it never set mainEndpointId, so the call
            // fails with 500.
            assertTrue(post(s, 500, "sagemaker/invocations", "{'a': 2}").get("message").getAsString().contains("Main endpoint"));
        }
    }
}
