/*
 * Deploys one service, "rsvc", with four R_FUNCTION and two CUSTOM_R_PREDICTION endpoints, each
 * with its own code.R, and checks their behaviour over HTTP. The tests cover how arguments are
 * passed (named, or as one list) and which R library path is used. They also cover how stop() and
 * a missing function surface, and how custom predictions map plain values, lists with
 * probabilities and NULL. Setup runs once and all tests share the server, so error tests end with
 * a call showing the endpoint still works.
 */
package com.daltetra.lambda.rfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.lambda.TestServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R function and custom R prediction endpoints, deployed through the admin API and run under Rscript. */
public class RFunctionTest {
    static TestServer s;
    /**
     * P is the public prefix of the service deployed below as "rsvc".
     */
    static final String P = "/public/api/v1/rsvc/";

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        File dir = Files.createTempDirectory("rgen").toFile();
        // Endpoints with passArgumentsAsList receive all inputs as one list argument; the others
        // receive them as named arguments. Only "c" declares CLASSIFICATION; "r" leaves modelType
        // unset.
        Files.writeString(new File(dir, "service.json").toPath(), "{\"authMethod\": \"PUBLIC\", \"endpoints\": ["
                + "{\"id\": \"f\", \"type\": \"R_FUNCTION\", \"userFunctionName\": \"add\"},"
                + "{\"id\": \"l\", \"type\": \"R_FUNCTION\", \"userFunctionName\": \"addl\", \"passArgumentsAsList\": true},"
                + "{\"id\": \"e\", \"type\": \"R_FUNCTION\", \"userFunctionName\": \"lib\"},"
                + "{\"id\": \"bad\", \"type\": \"R_FUNCTION\", \"userFunctionName\": \"nope\"},"
                + "{\"id\": \"c\", \"type\": \"CUSTOM_R_PREDICTION\", \"userFunctionName\": \"cls\", \"modelType\": \"CLASSIFICATION\"},"
                + "{\"id\": \"r\", \"type\": \"CUSTOM_R_PREDICTION\", \"userFunctionName\": \"reg\", \"passArgumentsAsList\": true}]}");
        // The function calls stop() when a is negative, which the error test relies on, and
        // otherwise returns a + b.
        code(dir, "f", "add <- function(a, b) { if (a < 0) stop(\"a must be positive\"); a + b }");
        // The names are sorted, so the returned vector has a fixed order that the test compares as
        // ["a","b"].
        code(dir, "l", "addl <- function(args) list(sum = args$a + args$b, names = sort(names(args)))");
        code(dir, "e", "lib <- function() .libPaths()[1]");
        // The function of endpoint "e" returns the first library path, which the test expects to
        // end with this directory.
        new File(dir, "endpoint-e/R-env-live/env").mkdirs();
        Files.writeString(new File(dir, "endpoint-e/R-env-live/env/.keep").toPath(), "");
        // The code defines x but no function "nope", so this endpoint fails when it starts.
        code(dir, "bad", "x <- 1");
        // cls returns NULL when x > 10, a list with prediction "big" and probas when x > y, and
        // otherwise the bare string "small".
        code(dir, "c", "cls <- function(x, y) {\n if (x > 10) return(NULL)\n"
                + " if (x > y) list(prediction = \"big\", probas = list(big = 0.75, small = 0.25)) else \"small\"\n}");
        // reg returns a list with prediction 2x when x > 5, and otherwise the bare number x + 1:
        // x=3 gives 4, x=7 gives 14.
        code(dir, "r", "reg <- function(f) if (f$x > 5) list(prediction = f$x * 2) else f$x + 1");
        s.deployService("rsvc", dir, "", null);
    }

    /**
     * Writes code.R under endpoint-<id>, creating the endpoint directory first.
     */
    static void code(File dir, String endpoint, String code) throws Exception {
        File f = new File(dir, "endpoint-" + endpoint + "/code.R");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), code);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    void functionRunsWithNamedArgumentsAndAsList() throws Exception {
        TestServer.Resp r = s.post(P + "f/run", "{\"a\": 2, \"b\": 3}");
        assertEquals(200, r.code, r.toString());
        // a + b comes back as a plain JSON number under "response", not as an object.
        assertEquals(5, r.json().get("response").getAsInt());
        assertTrue(r.json().getAsJsonObject("timing").get("functionInternal").getAsLong() > 0, r.body);
        // The query-string values 4 and 5 still add as numbers, giving 9.
        assertEquals(9, s.get(P + "f/run?a=4&b=5").json().get("response").getAsInt());

        JsonObject list = s.post(P + "l/run", "{\"a\": 2, \"b\": 3}").json().getAsJsonObject("response");
        assertEquals(5, list.get("sum").getAsInt());
        // Serialising the names JSON array with toString gives no spaces, so the comparison is
        // exact.
        assertEquals("[\"a\",\"b\"]", list.get("names").toString());
    }

    @Test
    void functionRunsOnTheEndpointsRLibrary() throws Exception {
        String lib = s.post(P + "e/run", "{}").json().get("response").getAsString();
        assertTrue(lib.endsWith("endpoint-e/R-env-live/env"), lib);
    }

    @Test
    void stopComesBackAsErrorAndTheNextCallWorks() throws Exception {
        TestServer.Resp r = s.post(P + "f/run", "{\"a\": -1, \"b\": 3}");
        assertEquals(500, r.code, r.toString());
        // The text given to stop() reaches the caller in the error message.
        assertTrue(r.json().get("message").getAsString().contains("a must be positive"), r.body);
        assertEquals(4, s.post(P + "f/run", "{\"a\": 1, \"b\": 3}").json().get("response").getAsInt());
    }

    @Test
    void missingFunctionFailsTheEndpointWithTheReason() throws Exception {
        TestServer.Resp r = s.post(P + "bad/run", "{}");
        // Only the status class is fixed here, not an exact code, and the body must carry the
        // reason.
        assertTrue(r.code >= 400 && r.body.contains("Function 'nope' not found"), r.toString());
    }

    @Test
    void customClassification() throws Exception {
        // With x=3 and y=1, x > y, so cls returns the list form, and its probas map is passed
        // through unchanged.
        JsonObject one = s.post(P + "c/predict", "{\"features\": {\"x\": 3, \"y\": 1}}").json().getAsJsonObject("result");
        assertEquals("big", one.get("prediction").getAsString());
        assertEquals(0.75, one.getAsJsonObject("probas").get("big").getAsDouble());

        // The three items are (3,1), giving "big"; (1,3), giving the bare "small"; and (30,1),
        // where cls returns NULL. That third item comes back flagged as ignored rather than as an
        // error.
        TestServer.Resp r = s.post(P + "c/predict-multi", "{\"items\": [{\"features\": {\"x\": 3, \"y\": 1}},"
                + " {\"features\": {\"x\": 1, \"y\": 3}}, {\"features\": {\"x\": 30, \"y\": 1}}]}");
        assertEquals(200, r.code, r.toString());
        JsonArray results = r.json().getAsJsonArray("results");
        assertEquals("big", results.get(0).getAsJsonObject().get("prediction").getAsString());
        assertEquals("small", results.get(1).getAsJsonObject().get("prediction").getAsString());
        assertTrue(results.get(2).getAsJsonObject().get("ignored").getAsBoolean(), r.body);
        assertEquals("IGNORED_BY_MODEL", results.get(2).getAsJsonObject().get("ignoreReason").getAsString());
    }

    @Test
    void customRegression() throws Exception {
        // x=3 is not above 5, so reg returns the bare value 3 + 1 = 4, which is still read as the
        // prediction.
        assertEquals(4.0, s.post(P + "r/predict", "{\"features\": {\"x\": 3}}").json()
                .getAsJsonObject("result").get("prediction").getAsDouble());
        TestServer.Resp r = s.post(P + "r/predict-multi", "{\"items\": [{\"features\": {\"x\": 3}}, {\"features\": {\"x\": 7}}]}");
        JsonArray results = r.json().getAsJsonArray("results");
        // The bare value (x=3 gives 4) and the list form (x=7 gives 7 * 2 = 14) both end up as
        // "prediction".
        assertEquals(4.0, results.get(0).getAsJsonObject().get("prediction").getAsDouble(), r.body);
        assertEquals(14.0, results.get(1).getAsJsonObject().get("prediction").getAsDouble(), r.body);
    }
}
