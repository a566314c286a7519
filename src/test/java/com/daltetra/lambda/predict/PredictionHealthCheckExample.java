/*
 * Runs one prediction endpoint's health check on a fixed schedule beside an in-process server, and
 * publishes the latest outcome as a JSON file. main parses the query and registers the check under
 * "serviceId/endpointId". It then starts a single-threaded scheduler whose task runs every
 * registered check and writes a name-to-{healthy, message} object. Finally it hands the main
 * thread to LambdaServerMain.main. The scheduler starts before the server, and its first run waits
 * one full period.
 */
package com.daltetra.lambda.predict;

import com.codahale.metrics.health.HealthCheckRegistry;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaServerMain;
import com.daltetra.lambda.health.PredictionEndpointHealthCheck;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A health-check host, as an example: starts LambdaServerMain in this JVM, registers a
 * PredictionEndpointHealthCheck of one prediction endpoint and a fixed query, runs the registry's
 * checks periodically and leaves their latest results in $DKU_LAMBDA_HOME/health.json.
 *
 * Arguments: serviceId endpointId queryJson [periodSeconds, 10 by default].
 */
public class PredictionHealthCheckExample {
    public static void main(String[] args) throws Exception {
        SinglePredictionQuery query = JSON.parse(JsonParser.parseString(args[2]), SinglePredictionQuery.class);
        // The period is used both as the initial delay and as the gap between the end of one run
        // and the start of the next, so with the default of 10 a run happens roughly every 10
        // seconds plus its own duration.
        long period = args.length > 3 ? Long.parseLong(args[3]) : 10;
        HealthCheckRegistry registry = new HealthCheckRegistry();
        // This registry name becomes the top-level property name in health.json, e.g. "svc/ep":
        // {"healthy": ..., "message": ...}.
        registry.register(args[0] + "/" + args[1], new PredictionEndpointHealthCheck(args[0], args[1], query));
        File results = new File(System.getenv("DKU_LAMBDA_HOME"), "health.json");
        // The temporary file sits beside the target, so the move stays within one directory, as an
        // atomic move requires.
        File written = new File(results.getPath() + ".tmp");
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            JsonObject report = new JsonObject();
            registry.runHealthChecks().forEach((name, result) -> {
                JsonObject r = new JsonObject();
                r.addProperty("healthy", result.isHealthy());
                r.addProperty("message", result.getMessage());
                report.add(name, r);
            });
            try {
                // Replaced whole, so that a reader never sees half of it.
                Files.move(Files.writeString(written.toPath(), report.toString()), results.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // An exception escaping a fixed-delay task cancels all of its later runs, so a
                // failed write ends the periodic reporting.
                throw new UncheckedIOException(e);
            }
        }, period, period, TimeUnit.SECONDS);
        LambdaServerMain.main(new String[0]);
    }
}
