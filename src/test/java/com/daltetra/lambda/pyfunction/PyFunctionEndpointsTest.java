/*
 * Deploys one generated service whose four PY_FUNCTION endpoints share the same Python source, and
 * checks them over HTTP. The server runs the machine's Python, given to it through DKUPYTHONBIN.
 * The tests cover results and timings, raised errors, a killed kernel, custom HTTP responses and a
 * function missing at init. The server and deployment are created once and shared by every test,
 * so each test must leave the endpoints usable. The raise and exit tests therefore end with a
 * successful call.
 */
package com.daltetra.lambda.pyfunction;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.lambda.OpsTestSupport;
import com.daltetra.lambda.TestServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PY_FUNCTION endpoints through the server, with the machine's Python. */
public class PyFunctionEndpointsTest {
    static TestServer s;

    /**
     * Every endpoint directory gets this same source; the endpoints differ only in which function
     * they call. "boom" raises on 'raise', ends its process with status 7 on 'exit', and otherwise
     * returns its pid. "custom" returns either a dict of status, header pairs and body, or None.
     */
    static final String CODE = String.join("\n",
            "import os",
            "def add(a, b):",
            "    return {'sum': int(a) + int(b)}",
            "def boom(mode='raise'):",
            "    if mode == 'raise':",
            "        raise ValueError('bad input ' + mode)",
            "    if mode == 'exit':",
            "        os._exit(7)",
            "    return os.getpid()",
            "def custom(kind='text'):",
            "    if kind == 'none':",
            "        return None",
            "    if kind == 'badheader':",
            "        return {'code': 200, 'headers': [['Bad Header', 'x']], 'body': 'x'}",
            "    if kind == 'b64':",
            "        return {'code': 201, 'headers': [['X-Bin', '1']], 'body': 'AAEC', 'isBase64': True}",
            "    return {'code': 418, 'headers': [['X-Teapot', 'yes'], ['X-Empty'], ['Content-Type', 'text/plain']], 'body': 'short and stout'}",
            "");

    @BeforeAll
    static void deploy() throws Exception {
        File gen = Files.createTempDirectory("pyfunc-gen").toFile();
        StringBuilder endpoints = new StringBuilder();
        // Each row holds the endpoint id, the function name and a JSON fragment appended verbatim
        // inside the endpoint object. Only "custom" gets hasCustomResponse. "nofn" names a
        // function that CODE does not define.
        for (String[] ep : new String[][]{{"add", "add", ""}, {"boom", "boom", ""},
                {"custom", "custom", ", \"hasCustomResponse\": true"}, {"nofn", "missing", ""}}) {
            new File(gen, "endpoint-" + ep[0]).mkdirs();
            Files.writeString(new File(gen, "endpoint-" + ep[0] + "/code.py").toPath(), CODE);
            // A comma goes before every object but the first, so the endpoints array stays valid
            // JSON.
            endpoints.append(endpoints.length() == 0 ? "" : ",").append("{\"id\": \"").append(ep[0])
                    .append("\", \"type\": \"PY_FUNCTION\", \"userFunctionName\": \"").append(ep[1]).append("\"").append(ep[2]).append("}");
        }
        Files.writeString(new File(gen, "service.json").toPath(), "{\"authMethod\": \"PUBLIC\", \"endpoints\": [" + endpoints + "]}");
        s = TestServer.start(Map.of("DKUPYTHONBIN", OpsTestSupport.python()), c -> {});
        // The service id "fn" fixes the prefix /public/api/v1/fn/<endpoint>/run used by every
        // test.
        s.deployService("fn", gen, "", null);
    }

    @AfterAll
    static void stop() throws Exception {
        s.close();
    }

    @Test
    public void postAndGetReturnTheResultWithTimings() throws Exception {
        // The POST body's keys become the function's arguments. The GET variant below passes the
        // same values from the query string, which is why add converts with int().
        TestServer.Resp post = s.post("/public/api/v1/fn/add/run", "{\"a\": 2, \"b\": 3}");
        assertEquals(200, post.code, post.body);
        JsonObject json = post.json();
        assertEquals(5, json.getAsJsonObject("response").get("sum").getAsInt());
        assertTrue(json.getAsJsonObject("timing").get("execution").getAsLong() > 0, post.body);
        assertTrue(json.getAsJsonObject("timing").has("functionInternal"), post.body);
        TestServer.Resp get = s.get("/public/api/v1/fn/add/run?a=2&b=3");
        assertEquals(5, get.json().getAsJsonObject("response").get("sum").getAsInt(), get.body);
    }

    @Test
    public void raisingFunctionIsAnErrorAndTheNextCallWorks() throws Exception {
        TestServer.Resp r = s.get("/public/api/v1/fn/boom/run?mode=raise");
        assertEquals(500, r.code);
        // The message is the Python exception's type and text joined by ": ".
        assertEquals("ValueError: bad input raise", r.json().get("message").getAsString());
        assertEquals(200, s.get("/public/api/v1/fn/boom/run?mode=ok").code);
    }

    @Test
    public void deadKernelIsReportedAndReplaced() throws Exception {
        TestServer.Resp r = s.get("/public/api/v1/fn/boom/run?mode=exit");
        assertEquals(500, r.code);
        // The 7 here is the status passed to os._exit in boom.
        assertTrue(r.json().get("message").getAsString().contains("kernel process died (exit code 7)"), r.body);
        TestServer.Resp next = s.get("/public/api/v1/fn/boom/run?mode=ok");
        assertEquals(200, next.code, next.body);
    }

    @Test
    public void customResponseSetsStatusHeadersAndBody() throws Exception {
        TestServer.Resp text = s.get("/public/api/v1/fn/custom/run");
        assertEquals(418, text.code);
        assertEquals("yes", text.headers.get("x-teapot").get(0));
        assertEquals("", text.headers.get("x-empty").get(0));
        // The function sets Content-Type itself, and the header must appear exactly once in the
        // response.
        assertEquals(1, text.headers.get("content-type").size());
        assertEquals("short and stout", text.body);
        TestServer.Resp bin = s.get("/public/api/v1/fn/custom/run?kind=b64");
        assertEquals(201, bin.code);
        // ISO-8859-1 maps each character to a single byte, so the body can be compared byte for
        // byte with the three decoded values.
        assertArrayEquals(new byte[]{0, 1, 2}, bin.body.getBytes("ISO-8859-1"));
        // A header name containing a space makes the call fail with 400, although the function
        // itself returned 200.
        assertEquals(400, s.get("/public/api/v1/fn/custom/run?kind=badheader").code);
        assertEquals(204, s.get("/public/api/v1/fn/custom/run?kind=none").code);
    }

    @Test
    public void missingFunctionFailsTheEndpointInit() throws Exception {
        // Only "nofn" fails to initialise, yet the whole service reports not alive, with the init
        // error in the body.
        TestServer.Resp r = s.get("/monitoring/api/fn/isAliveSimple");
        assertNotEquals(200, r.code);
        assertTrue(r.body.contains("Function 'missing' not found in code.py"), r.body);
    }
}
