/*
 * Drives PipelinePool with a factory that counts its calls and a Pipe that only records destroy().
 * The tests check that acquire hands out at most maxInstances pipelines and times out when all are
 * taken. They also check that released pipelines are reused, failed ones are replaced, and nothing
 * is handed out after shutdown. Each test calls init() before its first acquire.
 */
package com.daltetra.lambda.endpoints.pool;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.lambda.endpoints.LambdaEndpointHandler;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class PipelinePoolTest {
    static class Pipe implements PipelinePool.Pipeline {
        boolean destroyed;

        public void destroy() {
            destroyed = true;
        }
    }

    /**
     * acquire gives up after 300 ms. created counts how many times the factory ran.
     */
    static PipelinePool<Pipe> pool(AtomicInteger created, int max) {
        LambdaEndpointHandler.PoolSettings settings = new LambdaEndpointHandler.PoolSettings();
        settings.minInstances = 1;
        settings.maxInstances = max;
        settings.acquireTimeoutMS = 300;
        return new PipelinePool<>(() -> {
            created.incrementAndGet();
            return new Pipe();
        }, "svc", "ep", settings);
    }

    @Test
    public void waitsForAFreePipelineUpToTheMaximumThenTimesOut() throws Exception {
        AtomicInteger created = new AtomicInteger();
        PipelinePool<Pipe> pool = pool(created, 2);
        pool.init();
        Pipe a = pool.acquire();
        Pipe b = pool.acquire();
        assertNotSame(a, b);
        // Both pipelines are out and the maximum is 2, so a third acquire waits out the timeout
        // and throws TimeoutException.
        assertThrows(TimeoutException.class, pool::acquire);
        pool.release(a);
        assertSame(a, pool.acquire());
        // Only two creations, because the freed a was handed back instead of a new pipeline being
        // built.
        assertEquals(2, created.get());
    }

    @Test
    public void failedPipelineIsDestroyedAndReplaced() throws Exception {
        AtomicInteger created = new AtomicInteger();
        PipelinePool<Pipe> pool = pool(created, 1);
        pool.init();
        Pipe a = pool.acquire();
        // destroyOnError destroys the pipeline instead of returning it, so with a maximum of 1 the
        // next acquire gets a newly built one.
        pool.destroyOnError(a);
        assertTrue(a.destroyed);
        Pipe b = pool.acquire();
        assertNotSame(a, b);
        assertEquals(2, created.get());
        pool.destroy();
        pool.release(b);
        assertTrue(b.destroyed, "a pipeline released after destroy() is destroyed");
        // After destroy() the pool refuses new acquisitions.
        assertThrows(IllegalStateException.class, pool::acquire);
    }
}
