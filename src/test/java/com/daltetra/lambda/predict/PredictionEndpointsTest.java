/*
 * Builds one generation with nine prediction endpoints and deploys it once on a shared TestServer.
 * The endpoints cover Java and Python regression and classification, MLflow, custom Python, SQL
 * enrichment with a preparation script, forecast and causal. Each endpoint's answers are checked
 * against values worked out from the small linear models written here. @BeforeAll also creates the
 * PostgreSQL table the enrichers look rows up in. Two tests deploy their own generations: one as a
 * second service on the shared server, one on a separate server started with the health-check
 * example.
 */
package com.daltetra.lambda.predict;

import static com.daltetra.lambda.OpsTestSupport.python;
import static com.daltetra.lambda.OpsTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Prediction endpoints of every kind, deployed in one generation, on the stand-in engines. */
public class PredictionEndpointsTest {
    /**
     * The process id makes the table name unique per JVM, so concurrent runs against the same
     * database do not clash.
     */
    static final String T = "predict_enrich_" + ProcessHandle.current().pid();
    /**
     * prediction = 1 + 2*x1 - 0.5*x2, so x1=1 and x2=4 give 1 + 2 - 2 = 1.
     */
    static final String REG = "{'predictionType': 'REGRESSION', 'features': ['x1', 'x2'], 'intercept': 1, 'coefficients': [2, -0.5]}";
    /**
     * Per-class intercepts and coefficients: for x1=1, no scores 0 and yes scores -1 + 2 = 1. yes
     * wins with probability 1/(1+e^-1), about 0.731.
     */
    static final String CLF = "{'predictionType': 'CLASSIFICATION', 'features': ['x1'], 'classes': ['no', 'yes'], "
            + "'intercept': [0, -1], 'coefficients': [[0], [2]]}";
    static TestServer s;

    /** A model folder read by both engines: model.json for Python, the gzipped copy for Java. */
    static void model(File gen, String id, String json) throws Exception {
        write(new File(gen, "models/" + id + "/model.json"), json);
        write(new File(gen, "models/" + id + "/dss_pipeline_meta.json"), "{'isValid': true}");
        // Only the gzip copy has its quotes converted in this method. model.json goes through
        // write as given.
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(gen, "models/" + id + "/dss_pipeline_model.gz")))) {
            gz.write(json.replace('\'', '"').getBytes());
        }
    }

    @BeforeAll
    static void deploy() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // Rows map id 1 to x2 0.5 and id 2 to x2 2. id 3 has no row.
            c.createStatement().execute("DROP TABLE IF EXISTS " + T + "; CREATE TABLE " + T + " (id int, x2 double precision);"
                    + " INSERT INTO " + T + " VALUES (1, 0.5), (2, 2)");
        }
        s = TestServer.start(Map.of("DKUPYTHONBIN", python(), "PYTHONPATH", new File("stubs").getAbsolutePath()), c -> {});
        write(new File(s.home, "config/connections.json"),
                "{'pg': {'type': 'PostgreSQL', 'host': '127.0.0.1', 'port': 5432, 'database': 'test', 'user': 'postgres', 'password': ''}}");
        File gen = Files.createTempDirectory("predict-gen").toFile();
        model(gen, "reg", REG);
        model(gen, "clf", CLF);
        // Effect = 0.5 + 0.01*age, so age 50 gives 1.0 and age 10 gives 0.6.
        model(gen, "causal", "{'predictionType': 'CAUSAL', 'features': ['age'], 'intercept': 0.5, 'coefficients': [0.01]}");
        // Forecast model with a horizon of 2 over a date and sales series.
        write(new File(gen, "models/fc/model.json"), "{'predictionType': 'FORECAST', 'timeVariable': 'date', 'targetVariable': 'sales', 'horizon': 2}");
        // prep scores x1 + 10*x2.
        write(new File(gen, "models/prep/model.json"), "{'predictionType': 'REGRESSION', 'features': ['x1', 'x2'], 'intercept': 0, 'coefficients': [1, 10]}");
        // The preparation fills an empty x1 with 5, then drops rows whose x1 is -1.
        write(new File(gen, "models/prep/preparation.json"), "{'steps': [{'type': 'FillEmptyWithValue', 'column': 'x1', 'value': '5'},"
                + " {'type': 'RemoveRowsOnValue', 'column': 'x1', 'values': ['-1']}]}");
        // MLflow pyfunc layout: the loader module scaled, found under code, is loaded with a.json,
        // whose 1.5 becomes the scale a.
        write(new File(gen, "models/mlf/MLmodel"), "{'flavors': {'python_function': {'loader_module': 'scaled', 'code': 'code', 'data': 'a.json'}}}");
        write(new File(gen, "models/mlf/a.json"), "1.5");
        // Predicts a*x + x2 element by element over the columns. x2 comes from the enricher.
        write(new File(gen, "models/mlf/code/scaled.py"), "import json\n\nclass M:\n    def predict(self, d):\n"
                + "        return [self.a * x + y for x, y in zip(d['x'], d['x2'])]\n\ndef _load_pyfunc(path):\n"
                + "    m = M()\n    m.a = json.load(open(path))\n    return m\n");
        write(new File(gen, "models/mlf/preparation.json"), "{'steps': [{'type': 'RemoveRowsOnValue', 'column': 'x', 'values': ['-1']}]}");
        // Custom classifier: x above 10 is big, otherwise small. x equal to 'boom' raises
        // ValueError.
        write(new File(gen, "endpoint-custom/code.py"), "def predict(f):\n    if f['x'] == 'boom':\n        raise ValueError('boom')\n"
                + "    return 'big' if f['x'] > 10 else 'small'\n\ndef predict_proba(f):\n    return {'big': 0.9 if f['x'] > 10 else 0.2}\n");
        write(new File(gen, "service.json"), "{'authMethod': 'PUBLIC', 'endpoints': ["
                + "{'id': 'reg-java', 'type': 'STD_PREDICTION', 'modelId': 'reg', 'useJava': true},"
                + "{'id': 'reg-py', 'type': 'STD_PREDICTION', 'modelId': 'reg'},"
                + "{'id': 'clf-java', 'type': 'STD_PREDICTION', 'modelId': 'clf', 'useJava': true},"
                + "{'id': 'clf-py', 'type': 'STD_PREDICTION', 'modelId': 'clf'},"
                + "{'id': 'mlf', 'type': 'STD_PREDICTION', 'modelId': 'mlf', 'savedModelType': {'savedModelHandlingType': 'EXTERNAL_MLFLOW'},"
                + " 'sqlEnrichers': [{'connection': 'pg', 'table': '" + T + "', 'lookupKeys': [{'column': 'id', 'dbColumn': 'id'}], 'columns': ['x2']}]},"
                + "{'id': 'custom', 'type': 'CUSTOM_PREDICTION', 'modelType': 'CLASSIFICATION'},"
                + "{'id': 'enrich', 'type': 'STD_PREDICTION', 'modelId': 'prep', 'returnPostEnrichData': true, 'sqlEnrichers': [{'connection': 'pg',"
                + " 'table': '" + T + "', 'lookupKeys': [{'column': 'id', 'dbColumn': 'id'}], 'columns': ['x2']}]},"
                + "{'id': 'fc', 'type': 'STD_FORECAST', 'modelId': 'fc'},"
                + "{'id': 'causal', 'type': 'STD_CAUSAL_PREDICTION', 'modelId': 'causal', 'useJava': true}]}");
        // A single deploy serves every test below except the last two.
        s.deployService("svc", gen, "", null);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    /**
     * Swaps quotes in the body and requires a 200, failing with the body otherwise.
     */
    static JsonObject post(String endpoint, String route, String body) throws Exception {
        TestServer.Resp r = s.post("/public/api/v1/svc/" + endpoint + "/" + route, body.replace('\'', '"'));
        assertEquals(200, r.code, r.body);
        return r.json();
    }

    static JsonArray results(String endpoint, String route, String body) throws Exception {
        return post(endpoint, route, body).getAsJsonArray("results");
    }

    @Test
    public void regressionAndClassificationScoreInJavaAndPython() throws Exception {
        for (String engine : new String[]{"java", "py"}) {
            // The explanation for x2 is its contribution: -0.5 * 4 = -2.
            JsonObject one = post("reg-" + engine, "predict", "{'features': {'x1': 1, 'x2': 4}, 'explanations': {'enabled': true}}")
                    .getAsJsonObject("result");
            assertEquals(1.0, one.get("prediction").getAsDouble(), 1e-9);
            assertEquals(-2.0, one.getAsJsonObject("explanations").get("x2").getAsDouble(), 1e-9);

            // The second item sends x1 as the string '2' and still scores 1 + 4 - 0 = 5. The third
            // lacks x2 and is marked IGNORED_BY_MODEL without failing the batch.
            JsonArray multi = results("reg-" + engine, "predict-multi",
                    "{'items': [{'features': {'x1': 1, 'x2': 4}}, {'features': {'x1': '2', 'x2': 0}}, {'features': {'x1': 3}}]}");
            assertEquals(5.0, multi.get(1).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);
            assertEquals("IGNORED_BY_MODEL", multi.get(2).getAsJsonObject().get("ignoreReason").getAsString());

            TestServer.Resp simple = s.get("/public/api/v1/svc/clf-" + engine + "/predict-simple?x1=1");
            JsonObject clf = simple.json().getAsJsonObject("result");
            assertEquals("yes", clf.get("prediction").getAsString(), simple.body);
            // Probability of yes from the class scores 0 and 1: 1/(1+e^-1).
            assertEquals(1 / (1 + Math.exp(-1)), clf.getAsJsonObject("probas").get("yes").getAsDouble(), 1e-9);
        }
        // A batch with empty features and an item without features makes the Java endpoint answer
        // 400.
        TestServer.Resp missing = s.post("/public/api/v1/svc/reg-java/predict-multi", "{\"items\": [{\"features\": {}}, {}]}");
        assertEquals(400, missing.code, missing.body);
    }

    @Test
    public void mlflowAndCustomPythonModelsAnswerPredictMulti() throws Exception {
        // x2 from the enrichment; a preparation.json beside an MLflow model is not applied.
        JsonArray mlf = results("mlf", "predict-multi", "{'items': [{'features': {'id': 1, 'x': -1}}, {'features': {'id': 2, 'x': 2}}]}");
        // Row 1 gets x2 0.5 from the table and keeps x=-1 because no preparation runs: 1.5*-1 +
        // 0.5 = -1. Row 2: 1.5*2 + 2 = 5.
        assertEquals(-1.0, mlf.get(0).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);
        assertEquals(5.0, mlf.get(1).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);

        // x=1 is small. For x=20, predict_proba gives big 0.9.
        JsonArray custom = results("custom", "predict-multi", "{'items': [{'features': {'x': 1}}, {'features': {'x': 20}}]}");
        assertEquals("small", custom.get(0).getAsJsonObject().get("prediction").getAsString());
        assertEquals(0.9, custom.get(1).getAsJsonObject().getAsJsonObject("probas").get("big").getAsDouble(), 1e-9);
    }

    @Test
    public void kernelErrorIsAnErrorAndTheNextCallWorks() throws Exception {
        // The ValueError raised in the kernel comes back as a 500 carrying its message.
        TestServer.Resp r = s.post("/public/api/v1/svc/custom/predict", "{\"features\": {\"x\": \"boom\"}}");
        assertEquals(500, r.code);
        assertTrue(r.body.contains("ValueError: boom"), r.body);
        // The same endpoint then answers normally: 30 is above 10, so big.
        assertEquals("big", post("custom", "predict", "{'features': {'x': 30}}").getAsJsonObject("result").get("prediction").getAsString());
    }

    @Test
    public void enrichmentAddsTableValuesAndPreparationRemovesRows() throws Exception {
        JsonArray r = results("enrich", "predict-multi", "{'items': [{'features': {'id': 1, 'x1': 1}}, {'features': {'id': 2}},"
                + " {'features': {'id': 1, 'x1': -1}}, {'features': {'id': 3, 'x1': 1}}]}");
        // id 1 with x1=1 gets x2 0.5 from the table: 1 + 10*0.5 = 6. returnPostEnrichData makes
        // the looked-up x2 visible under postEnrich.
        assertEquals(6.0, r.get(0).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);
        assertEquals(0.5, r.get(0).getAsJsonObject().getAsJsonObject("postEnrich").get("x2").getAsDouble(), 1e-9);
        // x1 filled by the script, x2 from the table
        assertEquals(25.0, r.get(1).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);
        // x1=-1 matches RemoveRowsOnValue, so the script drops the row.
        assertEquals("IGNORED_BY_SCRIPT", r.get(2).getAsJsonObject().get("ignoreReason").getAsString());
        // no row for id 3: x2 stays empty
        assertEquals("IGNORED_BY_MODEL", r.get(3).getAsJsonObject().get("ignoreReason").getAsString());
    }

    @Test
    public void forecastAndCausalEffect() throws Exception {
        // A weekly series 10, 12, 16 gives two forecasts for the horizon of 2. The second is dated
        // two weeks after the last point.
        JsonArray fc = results("fc", "forecast", "{'items': [{'features': {'date': '2024-01-01', 'sales': 10}},"
                + " {'features': {'date': '2024-01-08', 'sales': 12}}, {'features': {'date': '2024-01-15', 'sales': 16}}]}");
        assertEquals(2, fc.size());
        assertEquals("2024-01-29", fc.get(1).getAsJsonObject().get("time").getAsString());
        // 22 is 16 plus twice the average weekly step of 3, which is (16 - 10) / 2.
        assertEquals(22.0, fc.get(1).getAsJsonObject().get("forecast").getAsDouble(), 1e-9);

        // 0.5 + 0.01*50 = 1.0.
        assertEquals(1.0, post("causal", "predict-effect", "{'features': {'age': 50}}").getAsJsonObject("result").get("prediction").getAsDouble(), 1e-9);
        // The second item, age 10: 0.5 + 0.01*10 = 0.6.
        assertEquals(0.6, results("causal", "predict-effect-multi", "{'items': [{'features': {'age': 50}}, {'features': {'age': 10}}]}")
                .get(1).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);
    }

    @Test
    public void refusedSavedModelKindFailsTheEndpoint() throws Exception {
        File gen = Files.createTempDirectory("predict-agent").toFile();
        write(new File(gen, "models/m/model.json"), REG);
        write(new File(gen, "service.json"), "{'authMethod': 'PUBLIC', 'endpoints': [{'id': 'agent', 'type': 'STD_PREDICTION',"
                + " 'modelId': 'm', 'savedModelType': {'savedModelHandlingType': 'PYTHON_AGENT'}}]}");
        // The deploy is not asserted; the refusal shows up when the endpoint is called.
        s.deployService("agents", gen, "", null);
        TestServer.Resp r = s.post("/public/api/v1/agents/agent/predict", "{\"features\": {\"x1\": 1}}");
        assertTrue(r.code >= 400 && r.body.contains("Agents are not supported in API node"), r.toString());
    }

    @Test
    public void healthCheckReportsThePredictionThenTheBrokenModel() throws Exception {
        File gen = Files.createTempDirectory("predict-health").toFile();
        model(gen, "reg", REG);
        write(new File(gen, "service.json"), "{'endpoints': [{'id': 'reg', 'type': 'STD_PREDICTION', 'modelId': 'reg', 'useJava': true}]}");
        // The trailing arguments go to PredictionHealthCheckExample: service health, endpoint reg,
        // the query to send, and 1.
        try (TestServer h = TestServer.start(Map.of("DKUPYTHONBIN", python()), c -> {}, PredictionHealthCheckExample.class.getName(), "health", "reg",
                "{\"features\": {\"x1\": 2, \"x2\": 2}}", "1")) {
            h.deployService("health", gen, "", null);
            // x1=2 and x2=2 give 1 + 4 - 1 = 4.
            JsonObject health = healthReport(h, true);
            assertEquals(4.0, JsonParser.parseString(health.get("message").getAsString()).getAsJsonObject()
                    .getAsJsonArray("results").get(0).getAsJsonObject().get("prediction").getAsDouble(), 1e-9);

            // A model.json without coefficients, with the gzip copy removed, breaks the model. The
            // redeploy makes the check report it as unhealthy.
            write(new File(gen, "models/reg/model.json"), "{'predictionType': 'REGRESSION', 'features': ['x1']}");
            new File(gen, "models/reg/dss_pipeline_model.gz").delete();
            h.deployService("health", gen, "", null);
            health = healthReport(h, false);
            assertTrue(health.get("message").getAsString().contains("coefficients"), health.toString());
        }
    }

    /** The example's report of the endpoint, once it says healthy or not as expected. */
    static JsonObject healthReport(TestServer h, boolean healthy) throws Exception {
        // The example writes its reports to health.json in the server home, keyed by
        // service/endpoint.
        File result = new File(h.home, "health.json");
        JsonObject report = null;
        // Polls up to 100 times, 300 ms apart, about 30 s. The sleep sits in the update clause, so
        // it runs only after a failed check.
        for (int i = 0; i < 100; i++, Thread.sleep(300)) {
            if (result.exists()) {
                report = JsonParser.parseString(Files.readString(result.toPath())).getAsJsonObject().getAsJsonObject("health/reg");
                // A report in the other state keeps the loop waiting, so an earlier healthy report
                // left over after the redeploy cannot end it.
                if (report.get("healthy").getAsBoolean() == healthy) {
                    return report;
                }
            }
        }
        // report is the last one read, or null if the file never appeared.
        throw new AssertionError("No " + (healthy ? "healthy" : "unhealthy") + " report: " + report);
    }
}
