/*
 * Names four machine figures, each with the field name under which it is reported.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

/** Machine figures that an API node reports to the deployer. */
public class SystemMetric {
    /**
     * Each capacity pairs with a usage in the same unit, megabytes for memory and millicores for
     * CPU, so usage divided by capacity gives a fraction.
     */
    public enum Type {
        MEMORY_CAPACITY_IN_MEGABYTES("memoryCapacityInMegabytes"),
        MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES("memoryUsageAbsoluteInMegabytes"),
        CPU_CAPACITY_IN_MILLICORES("cpuCapacityInMillicores"),
        CPU_USAGE_ABSOLUTE_IN_MILLICORES("cpuUsageAbsoluteInMillicores");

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
