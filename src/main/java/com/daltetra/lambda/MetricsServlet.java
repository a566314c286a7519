/*
 * Serves the process metrics registry over HTTP, choosing the action from the request path info.
 * "/ping" returns an empty JSON object, "/metrics-json" writes the registry as pretty-printed
 * JSON, and "/metrics-prometheus" writes it in Prometheus text format. Any other path, and any
 * failure, results in a 500 response whose body is a JSON error. Every request except a ping is
 * logged at debug level along with its duration.
 */
package com.daltetra.lambda;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.exporter.common.TextFormat;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MetricsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(JSON.json(o));
    }

    /**
     * Flushes stdout and stderr after logging so their output appears next to the error, then
     * replies 500 and adds the exception's code to the body when it has one.
     */
    protected void sendError(HttpServletResponse resp, Throwable error) throws IOException {
        logger.error("Call failed", error);
        System.err.flush();
        System.out.flush();

        resp.setStatus(500);
        resp.setContentType("application/json");
        APIError reflectedError = new APIError(error, true);
        if (error instanceof ICodedException ie && ie.getCode() != null) {
            reflectedError.withCode(ie.getCode());
        }
        resp.getWriter().write(JSON.json(reflectedError));
    }

    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo();

        long startTime = System.currentTimeMillis();

        if (!"/ping".equals(path)) {
            logger.debug("Received command : " + path);
        }
        try {
            switch (path) {
                case "/ping":
                    writeJSON(resp, new JSONObject());
                    break;
                case "/metrics-json":
                    System.gc();
                    ObjectMapper om = new ObjectMapper()
                            .registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));
                    om.writerWithDefaultPrettyPrinter().writeValue(resp.getOutputStream(), DSSMetrics.registry());
                    break;
                case "/metrics-prometheus":
                    // A new registry is created on each request, so the Dropwizard exporter is
                    // registered once per registry and registrations do not build up across calls.
                    CollectorRegistry collector = new CollectorRegistry();
                    collector.register(new DropwizardExports(DSSMetrics.registry()));
                    OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream());
                    TextFormat.write004(writer, collector.metricFamilySamples());
                    // OutputStreamWriter buffers its output, so without this flush the Prometheus
                    // text could stay unwritten.
                    writer.flush();
                    break;
                default:
                    throw new Exception("Unknown command " + path);
            }
        } catch (Throwable e) {
            sendError(resp, e);
        } finally {
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            if (!"/ping".equals(path)) {
                logger.debug("Command " + path + " processed in " + duration + "ms");
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.metrics");
}
