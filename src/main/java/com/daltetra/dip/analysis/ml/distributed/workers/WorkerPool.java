/*
 * Holds the factory that makes workers and a callback supplied by its service. close runs that
 * callback once, whatever the number of calls. The constructor keeps only the callback and the
 * factory.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.IOException;

/**
 * The workers that a kernel may start. Closing the pool unregisters it from its worker service.
 */
public class WorkerPool {
    public interface WorkerFactory {
        /**
         * Receives the new worker's id and this pool. It may throw IOException if the worker
         * cannot be created.
         */
        Worker create(String workerId, WorkerPool pool) throws IOException;
    }

    public final WorkerFactory workerFactory;
    /**
     * Not set by the constructor; it stays null until assigned.
     */
    public String envName;
    private final Runnable unregisterPool;
    private boolean closed;

    public WorkerPool(String projectKey, Object unused1, DSSAuthCtx authCtx, String workerPoolId, ComputeResourceUsageContext cruContext,
                      Object unused2, Object unused3, Runnable unregisterPool, WorkerFactory workerFactory, boolean unused4) {
        this.unregisterPool = unregisterPool;
        this.workerFactory = workerFactory;
    }

    /**
     * Synchronized together with the flag, so concurrent or repeated closes run the unregister
     * callback exactly once.
     */
    public synchronized void close() {
        if (!closed) {
            closed = true;
            unregisterPool.run();
        }
    }
}
