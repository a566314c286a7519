/*
 * Builds a service's stats map. It lists the service's generations, keeps the mounted ones and
 * reads each one's endpoint list from the ServiceManager. It then fills one EndpointStats per
 * endpoint id from the meters and timers of APINodeMetrics. An endpoint id repeated across
 * generations is read only once, and the TreeMap keeps the ids sorted.
 */
package com.daltetra.lambda.monitoring;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.daltetra.lambda.APINodeMetrics;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;

/** Per-endpoint request counts and timings of a service, from the endpoints' metrics. */
public class MonitoringService {
    @Autowired
    private ServicesService servicesService;

    public static class EndpointStats {
        public long requests;
        public long successRequests;
        public double requestsPerSecond1Min;
        /** Timings of totalProcessing, in milliseconds. */
        public long timedRequests;
        public double meanMS;
        public double p95MS;
        public double maxMS;
    }

    public static class ServiceStats {
        public String serviceId;
        public Map<String, EndpointStats> endpoints = new TreeMap<>();
    }

    /** Covers the endpoints of every mounted generation. */
    public ServiceStats getAPIServiceStats(String serviceId) throws IOException {
        ServiceManager sm = servicesService.getServiceManagerCheck(serviceId);
        ServiceStats ret = new ServiceStats();
        ret.serviceId = serviceId;
        for (ServicesService.GenerationInfo gen : servicesService.getGenerations(serviceId)) {
            if (!gen.mounted) {
                continue;
            }
            for (LambdaEndpointConfig ep : sm.getConfig(gen.generationId).endpoints) {
                // computeIfAbsent reads the metrics only for the first generation that lists an
                // id; e.g. endpoint a in generations 1 and 2 yields one entry, since the metrics
                // are keyed by service and endpoint, not by generation.
                ret.endpoints.computeIfAbsent(ep.id, id -> endpointStats(serviceId, id));
            }
        }
        return ret;
    }

    private static EndpointStats endpointStats(String serviceId, String endpointId) {
        EndpointStats stats = new EndpointStats();
        stats.requests = APINodeMetrics.endpointMeter(serviceId, endpointId, "requests").getCount();
        stats.successRequests = APINodeMetrics.endpointMeter(serviceId, endpointId, "successRequests").getCount();
        // The one-minute rate is the meter's exponentially weighted rate of events per second.
        stats.requestsPerSecond1Min = APINodeMetrics.endpointMeter(serviceId, endpointId, "requests").getOneMinuteRate();
        Timer timer = APINodeMetrics.endpointTimer(serviceId, endpointId, "totalProcessing");
        Snapshot snapshot = timer.getSnapshot();
        stats.timedRequests = timer.getCount();
        // Snapshot values are in nanoseconds, and dividing by 1_000_000 gives milliseconds, e.g.
        // 2_500_000 ns becomes 2.5 ms. getMean and get95thPercentile already return doubles, while
        // getMax returns a long, which needs the d suffix to keep the fraction.
        stats.meanMS = snapshot.getMean() / 1_000_000;
        stats.p95MS = snapshot.get95thPercentile() / 1_000_000;
        stats.maxMS = snapshot.getMax() / 1_000_000d;
        return stats;
    }
}
