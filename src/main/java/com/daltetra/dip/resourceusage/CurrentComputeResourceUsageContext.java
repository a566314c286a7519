/*
 * Gives each thread its own ComputeResourceUsageContext, created on that thread's first get and
 * reused afterwards.
 */
package com.daltetra.dip.resourceusage;

/** The compute resource usage context of the current thread. */
public class CurrentComputeResourceUsageContext {
    private static final ThreadLocal<ComputeResourceUsageContext> current = ThreadLocal.withInitial(ComputeResourceUsageContext::new);

    public static ComputeResourceUsageContext get() {
        return current.get();
    }
}
