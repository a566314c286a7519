/*
 * Creates or fetches per-endpoint timers and meters in the process-wide metrics registry.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;

/**
 * Per-endpoint metrics, in the process's registry under
 * "dku.apinode.endpoints.{serviceId}.{endpointId}.{name}": the same name gives the same metric.
 */
public class APINodeMetrics {
    private static String name(String serviceId, String endpointId, String name) {
        // MetricRegistry.name joins the parts with dots and skips null or empty ones.
        return MetricRegistry.name("dku.apinode.endpoints", serviceId, endpointId, name);
    }

    public static Timer endpointTimer(String serviceId, String endpointId, String name) {
        // The registry returns the existing metric for a known name; a name already used by
        // another metric type throws IllegalArgumentException.
        return DSSMetrics.registry().timer(name(serviceId, endpointId, name));
    }

    public static Meter endpointMeter(String serviceId, String endpointId, String name) {
        return DSSMetrics.registry().meter(name(serviceId, endpointId, name));
    }

    public static DSSMetrics.TimeCtx endpointTimeCtx(String serviceId, String endpointId, String name) {
        // Wraps the endpoint timer in a DSSMetrics time context.
        return DSSMetrics.timeCtx(endpointTimer(serviceId, endpointId, name));
    }
}
