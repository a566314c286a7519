/*
 * Immutable link between a worker id, the pool that owns it and the kernel serving it.
 * WorkerFactory.create returns these.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import com.daltetra.dip.io.SimplePythonKernel;

/** One worker of a pool, served by its own kernel. */
public class Worker {
    public final String workerId;
    public final WorkerPool pool;
    public final SimplePythonKernel kernel;

    public Worker(String workerId, WorkerPool pool, SimplePythonKernel kernel) {
        this.workerId = workerId;
        this.pool = pool;
        this.kernel = kernel;
    }
}
