/*
 * Subclasses fill the id-to-pool map. Each pool gets a callback that removes its id from the map
 * when the pool closes.
 */
package com.daltetra.dip.analysis.ml.distributed.workers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Keeps the worker pools of this node by id. */
public abstract class AbstractWorkerService {
    protected final Map<String, WorkerPool> workerPools = new HashMap<>();

    /**
     * A random UUID string, so ids do not depend on project or model.
     */
    protected String generateId() {
        return UUID.randomUUID().toString();
    }

    /** Closing the pool runs this, which unregisters it. */
    protected Runnable getCloseCallBack(String workerPoolId) {
        return () -> {
            // Removal locks the service instance.
            synchronized (this) {
                workerPools.remove(workerPoolId);
            }
        };
    }

    public WorkerPool getWorkerPool(String workerPoolId) {
        // Null for an unknown id, or for a pool whose close already removed it.
        return workerPools.get(workerPoolId);
    }
}
