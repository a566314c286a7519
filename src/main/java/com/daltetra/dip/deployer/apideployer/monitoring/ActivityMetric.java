/*
 * Names four per-endpoint request figures, each with the field name under which it is stored and
 * published.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

/** Per-endpoint activity figures that an API node reports to the deployer. */
public class ActivityMetric {
    /**
     * Rates are per second and times are in milliseconds. The two time figures are an average and
     * a 95th percentile per request.
     */
    public enum Type {
        ALL_REQUESTS_IN_COUNT_PER_S("allRequestsInCountPerS"),
        ERROR_REQUESTS_IN_COUNT_PER_S("errorRequestsInCountPerS"),
        AVG_PROCESSING_TIME_IN_MS_PER_REQUEST("avgProcessingTimeInMsPerRequest"),
        P95_PROCESSING_TIME_IN_MS_PER_REQUEST("p95ProcessingTimeInMsPerRequest");

        private final String rrdFieldName;

        Type(String rrdFieldName) {
            this.rrdFieldName = rrdFieldName;
        }

        /** Last part of the metric's Graphite name. */
        public String getRrdFieldName() {
            return rrdFieldName;
        }
    }
}
