/*
 * Writes debugging dumps: the stack of every live thread as text, and the process's metrics
 * registry as indented JSON.
 */
package com.daltetra.dip.util;

import com.codahale.metrics.json.MetricsModule;
import com.daltetra.dip.DSSMetrics;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Dumps of the process's state for debugging. */
public class DKUDebugUtils {
    public static void printAllStacks(PrintWriter pw) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // One header per thread, such as "main" id=1 state=RUNNABLE, followed by one "at" line
            // per frame and a blank line.
            pw.println("\"" + t.getName() + "\" id=" + t.getId() + " state=" + t.getState() + (t.isDaemon() ? " daemon" : ""));
            for (StackTraceElement el : e.getValue()) {
                pw.println("    at " + el);
            }
            pw.println();
        }
        pw.flush();
    }

    /** Writes the metrics registry as JSON, after a garbage collection when gc is set. */
    public static void printMetrics(OutputStream os, boolean gc) throws IOException {
        if (gc) {
            // System.gc is only a request to the JVM, so memory gauges may still include
            // uncollected garbage.
            System.gc();
        }
        // Rates are per second, durations in milliseconds, and histogram samples are left out.
        new ObjectMapper().registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false))
                .writerWithDefaultPrettyPrinter().writeValue(os, DSSMetrics.registry());
    }
}
