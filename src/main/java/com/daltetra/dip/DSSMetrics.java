/*
 * One static registry is shared by the whole process. Registering the JVM gauges and starting the
 * JMX reporter are both synchronized and check first, so repeated calls do nothing. timeCtx pairs
 * with try-with-resources to time a block into a Timer.
 */
package com.daltetra.dip;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.codahale.metrics.jvm.ThreadStatesGaugeSet;

/** The process's one metrics registry. */
public class DSSMetrics {
    private static final MetricRegistry registry = new MetricRegistry();
    private static JmxReporter jmxReporter;

    public static MetricRegistry registry() {
        return registry;
    }

    public static synchronized void registerJVMMetrics() {
        // MetricRegistry.register throws when a name already exists, so this check turns later
        // calls into no-ops. Any metric whose name starts with "jvm." already suppresses all three
        // sets.
        if (registry.getNames().stream().noneMatch(n -> n.startsWith("jvm."))) {
            registry.register("jvm.memory", new MemoryUsageGaugeSet());
            registry.register("jvm.gc", new GarbageCollectorMetricSet());
            registry.register("jvm.threads", new ThreadStatesGaugeSet());
        }
    }

    public static synchronized void startJMXReporter() {
        if (jmxReporter == null) {
            // Metrics appear over JMX under this domain, and the reporter is started only once.
            jmxReporter = JmxReporter.forRegistry(registry).inDomain("com.daltetra.apinode").build();
            jmxReporter.start();
        }
    }

    public static TimeCtx timeCtx(Timer timer) {
        // The clock starts here. Typical use is try (TimeCtx c = DSSMetrics.timeCtx(timer)) { ...
        // }.
        return new TimeCtx(timer.time());
    }

    /** Times a block: closing it records the elapsed time in the timer. */
    public static class TimeCtx implements AutoCloseable {
        private final Timer.Context ctx;

        TimeCtx(Timer.Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void close() {
            // Records the time elapsed since timeCtx into the timer.
            ctx.stop();
        }
    }
}
