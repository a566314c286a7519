/*
 * Bounds how many pipelines of one endpoint exist and hands them to callers one at a time. The
 * pool's monitor guards the counters and the idle stack. notifyAll wakes the waiters in acquire
 * whenever a pipeline returns, a slot frees or the pool stops. Pipelines are built outside the
 * lock, so a slow start never blocks other callers. Every acquired pipeline must come back through
 * exactly one of release or destroyOnError, or total stays too high.
 */
package com.daltetra.lambda.endpoints.pool;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;

import java.util.ArrayDeque;
import java.util.concurrent.TimeoutException;

/**
 * The pipelines of one endpoint. init() starts the minimum number; acquire() takes an idle one,
 * starts a new one while fewer than the maximum exist, or waits at most acquireTimeoutMS. A pipeline that failed is destroyed
 * instead of released, and another is started in the background to keep the minimum.
 */
public class PipelinePool<P extends PipelinePool.Pipeline> {
    public interface Pipeline {
        void destroy();
    }

    public interface PipelineFactory<P> {
        P instantiatePipeline() throws Exception;
    }

    private final PipelineFactory<P> factory;
    private final String serviceId;
    private final String endpointId;
    private final int minPipelines;
    private final int maxPipelines;
    private final long acquireTimeoutMS;
    private final ArrayDeque<P> idle = new ArrayDeque<>();
    /** Idle, in use and being started. */
    private int total;
    private boolean destroyed;

    public PipelinePool(PipelineFactory<P> factory, String serviceId, String endpointId, LambdaEndpointHandler.PoolSettings settings) {
        this.factory = factory;
        this.serviceId = serviceId;
        this.endpointId = endpointId;
        LambdaEndpointHandler.PoolSettings s = settings == null ? new LambdaEndpointHandler.PoolSettings() : settings;
        // Settings are clamped: maxInstances 0 gives 1, minInstances 5 with a maximum of 3 gives
        // 3, and a negative minimum gives 0.
        this.maxPipelines = Math.max(1, s.maxInstances);
        this.minPipelines = Math.max(0, Math.min(s.minInstances, maxPipelines));
        this.acquireTimeoutMS = s.acquireTimeoutMS;
    }

    /** Starts the minimum number of pipelines; the first failure fails the endpoint. */
    public void init() throws Exception {
        for (int i = 0; i < minPipelines; i++) {
            release(acquire());
        }
    }

    public P acquire() throws Exception {
        // The deadline is fixed before waiting, so wakeups that find no pipeline only shorten the
        // remaining wait; with a timeout of 0, a full pool fails at once.
        long deadline = System.currentTimeMillis() + acquireTimeoutMS;
        synchronized (this) {
            while (true) {
                if (destroyed) {
                    throw new IllegalStateException("Endpoint " + serviceId + "/" + endpointId + " is stopped");
                }
                if (!idle.isEmpty()) {
                    // Idle pipelines are reused most recently released first, since push and pop
                    // both work at the head of the deque.
                    return idle.pop();
                }
                if (total < maxPipelines) {
                    // The slot is reserved under the lock, so concurrent callers cannot exceed the
                    // maximum while this pipeline starts.
                    total++;
                    break;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException("No free pipeline for " + serviceId + "/" + endpointId + " within " + acquireTimeoutMS + "ms");
                }
                wait(left);
            }
        }
        try {
            logger.infoV("Starting a pipeline for %s/%s", serviceId, endpointId);
            return factory.instantiatePipeline();
        } catch (Throwable t) {
            synchronized (this) {
                // A failed start gives its slot back and wakes the waiters, so one of them can try
                // in its place.
                total--;
                notifyAll();
            }
            throw t;
        }
    }

    public void release(P pipeline) {
        synchronized (this) {
            if (!destroyed) {
                idle.push(pipeline);
                notifyAll();
                return;
            }
            // After destroy, a returning pipeline is not kept: it leaves the count and is
            // destroyed outside the lock.
            total--;
        }
        pipeline.destroy();
    }

    public void destroyOnError(P pipeline) {
        logger.warnV("Destroying a failed pipeline of %s/%s", serviceId, endpointId);
        pipeline.destroy();
        synchronized (this) {
            total--;
            notifyAll();
            // A replacement is started only while the pool runs and fewer pipelines than the
            // minimum remain.
            if (destroyed || total >= minPipelines) {
                return;
            }
        }
        Thread replace = new Thread(() -> {
            try {
                release(acquire());
            } catch (Exception e) {
                logger.warn("Failed to start a replacement pipeline for " + serviceId + "/" + endpointId, e);
            }
        }, "pipeline-replace-" + serviceId + "-" + endpointId);
        replace.setDaemon(true);
        replace.start();
    }

    /** Destroys the idle pipelines now; those in use are destroyed when they come back. */
    public void destroy() {
        ArrayDeque<P> toDestroy;
        synchronized (this) {
            destroyed = true;
            toDestroy = new ArrayDeque<>(idle);
            total -= idle.size();
            idle.clear();
            notifyAll();
        }
        for (P p : toDestroy) {
            p.destroy();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.pool");
}
