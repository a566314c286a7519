/*
 * Keeps the live state of one service: whether it is enabled, its generations mapping, and a
 * mounted generation with endpoint handlers for each generation of that mapping. remountFromState
 * rebuilds the mounted set from the persisted state and reuses generations that stay mapped, while
 * acquireEndpoint and releaseEndpoint count the calls in flight on each generation. Two locks
 * split the work: mountLock makes remounts and unmounts run one at a time, and the instance
 * monitor guards enabled, mapping, mounted and the refcounts, so slow mounting never blocks calls.
 * A generation dropped from the mapping is marked retired and destroyed by whichever side sees its
 * refcount at zero.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.endpoints.LambdaEndpointHandler;
import com.daltetra.lambda.model.api.PredictionQueryDispatch;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * One API service: the generations of its mapping, mounted with a handler per endpoint. Calls
 * acquire an endpoint of one generation and release it; a generation that leaves the mapping is
 * destroyed once no call holds it.
 */
public class ServiceManager {
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.services");

    private final ServicesService servicesService;
    private final String serviceId;
    private final Object mountLock = new Object();
    /**
     * Generation contexts by id, guarded by their own monitor; entries are never removed, so a
     * generation mapped again later reuses its context.
     */
    private final Map<String, ServiceGenContext> contexts = new HashMap<>();

    private boolean enabled;
    private GenerationsMapping mapping;
    /**
     * Mapped generations in mapping order; always replaced as a whole under the instance monitor
     * and never edited in place, so remountFromState can read the old map outside the lock.
     */
    private Map<String, MountedGeneration> mounted = new LinkedHashMap<>();

    private static class MountedGeneration {
        final ServiceGenContext ctx;
        final Map<String, LambdaEndpointHandler<?>> handlers = new HashMap<>();
        /**
         * Endpoint id to the message of its start failure, in endpoint order.
         */
        final Map<String, String> failures = new LinkedHashMap<>();
        /**
         * Calls currently holding this generation; changed only under the ServiceManager monitor.
         */
        int refcount;
        /**
         * Set once the generation leaves the mapping; together with a refcount of zero it means
         * the handlers may be destroyed.
         */
        boolean retired;

        MountedGeneration(ServiceGenContext ctx) {
            this.ctx = ctx;
        }

        void destroy() {
            // Each handler is destroyed on its own, so one failing teardown does not leave the
            // others running.
            for (LambdaEndpointHandler<?> handler : handlers.values()) {
                try {
                    handler.destroy();
                } catch (Exception e) {
                    logger.warn("Failed to destroy endpoint " + handler.getEndpointId(), e);
                }
            }
        }
    }

    /**
     * Ties a handler to the generation it came from, so releaseEndpoint decrements the right
     * refcount even after a remount has replaced the mounted map.
     */
    public static class RefcountedEndpoint {
        private final MountedGeneration generation;
        private final LambdaEndpointHandler<?> handler;

        private RefcountedEndpoint(MountedGeneration generation, LambdaEndpointHandler<?> handler) {
            this.generation = generation;
            this.handler = handler;
        }

        public LambdaEndpointHandler<?> getHandler() {
            return handler;
        }

        public String getGenerationId() {
            return generation.ctx.getGenerationId();
        }
    }

    ServiceManager(ServicesService servicesService, String serviceId) {
        this.servicesService = servicesService;
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    /** The config of the mapping's first generation, which holds the service's auth settings. */
    public LambdaServiceConfig getConfig() {
        GenerationsMapping current = getCurrentGenerationsMapping();
        if (current == null || current.entries.isEmpty()) {
            throw new IllegalStateException("Service " + serviceId + " has no generation mapped");
        }
        return getConfig(current.entries.get(0).generation);
    }

    public LambdaServiceConfig getConfig(String generationId) {
        try {
            return getContext(generationId).getConfig();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read generation " + generationId + " of service " + serviceId, e);
        }
    }

    private ServiceGenContext getContext(String generationId) throws IOException {
        synchronized (contexts) {
            ServiceGenContext ctx = contexts.get(generationId);
            // The constructor reads the generation folder; if it throws, nothing is cached and the
            // next call tries again.
            if (ctx == null) {
                ctx = new ServiceGenContext(serviceId, generationId, servicesService.generationFolder(serviceId, generationId));
                contexts.put(generationId, ctx);
            }
            return ctx;
        }
    }

    public synchronized GenerationsMapping getCurrentGenerationsMapping() {
        return mapping;
    }

    synchronized boolean isActive() {
        return enabled && !mounted.isEmpty();
    }

    synchronized boolean isMounted(String generationId) {
        return mounted.containsKey(generationId);
    }

    /** Null when the service is alive. */
    public synchronized String getNotAliveSimpleReason() {
        if (!enabled) {
            return "Service " + serviceId + " is disabled";
        }
        if (mounted.isEmpty()) {
            return "Service " + serviceId + " has no generation mapped";
        }
        // The first failure found, in mapping order and then endpoint order, is the one reported.
        for (MountedGeneration gen : mounted.values()) {
            for (Map.Entry<String, String> failure : gen.failures.entrySet()) {
                return "Endpoint " + failure.getKey() + " of generation " + gen.ctx.getGenerationId()
                        + " failed to start: " + failure.getValue();
            }
        }
        return null;
    }

    /**
     * Mounts what state.json says: the mapping's generations when the service is enabled, none
     * otherwise. Generations that stay mapped keep their handlers.
     */
    void remountFromState() throws IOException {
        remountFromState(false);
    }

    /** With forceRebuildEnv, the generations mounted now build new versions of their code envs. */
    void remountFromState(boolean forceRebuildEnv) throws IOException {
        // readState also fails with NoSuchElementException for a service that is no longer
        // registered.
        ServicesService.ServiceState state = servicesService.readState(serviceId);
        synchronized (mountLock) {
            Map<String, MountedGeneration> current;
            // Only the map reference is taken under the monitor; the mounting below runs without
            // it, so calls keep being served by the old generations meanwhile.
            synchronized (this) {
                current = mounted;
            }
            Map<String, MountedGeneration> next = new LinkedHashMap<>();
            if (state.enabled && state.mapping != null) {
                for (GenerationsMapping.Entry entry : state.mapping.entries) {
                    MountedGeneration gen = current.get(entry.generation);
                    // A generation that is already mounted is reused with its handlers and
                    // refcount, so only newly mapped generations are mounted, and only they see
                    // forceRebuildEnv.
                    next.put(entry.generation, gen != null ? gen : mountGeneration(entry.generation, forceRebuildEnv));
                }
            }
            List<MountedGeneration> retired = new ArrayList<>();
            synchronized (this) {
                // The enabled flag, mapping and mounted map change together, so acquireEndpoint
                // never sees a mapping without its mounted generations.
                enabled = state.enabled;
                mapping = state.mapping;
                mounted = next;
                for (MountedGeneration gen : current.values()) {
                    // A generation reused in next is kept and every other old one is retired;
                    // those still held by calls are left for releaseEndpoint to destroy.
                    if (!next.containsValue(gen)) {
                        gen.retired = true;
                        if (gen.refcount == 0) {
                            retired.add(gen);
                        }
                    }
                }
            }
            // Teardown runs outside the monitor so that acquireEndpoint and releaseEndpoint are
            // not blocked while handlers are destroyed.
            retired.forEach(MountedGeneration::destroy);
        }
    }

    void unmount() throws IOException {
        List<MountedGeneration> retired = new ArrayList<>();
        synchronized (mountLock) {
            synchronized (this) {
                // Unlike remountFromState, state.json is not read here, and the mapping field
                // keeps its last value.
                enabled = false;
                for (MountedGeneration gen : mounted.values()) {
                    gen.retired = true;
                    if (gen.refcount == 0) {
                        retired.add(gen);
                    }
                }
                mounted = new LinkedHashMap<>();
            }
        }
        retired.forEach(MountedGeneration::destroy);
    }

    /** A handler whose creation or init fails is left out, and its failure makes the service not alive. */
    private MountedGeneration mountGeneration(String generationId, boolean forceRebuildEnv) throws IOException {
        logger.info("Mounting generation " + generationId + " of service " + serviceId);
        MountedGeneration gen = new MountedGeneration(getContext(generationId));
        // Each endpoint goes through code env preparation, handler creation and init in turn; only
        // a handler that passes all three is added to handlers.
        for (LambdaEndpointConfig epConfig : gen.ctx.getConfig().endpoints) {
            LambdaEndpointHandler<?> handler = null;
            try {
                SpringUtils.getBean(CodeEnvsService.class).prepareCodeEnv(gen.ctx, epConfig, forceRebuildEnv);
                handler = servicesService.getEndpointFactory().createHandler(epConfig);
                handler.init(gen.ctx);
                gen.handlers.put(epConfig.id, handler);
            } catch (Throwable e) {
                logger.error("Failed to start endpoint " + epConfig.id + " of generation " + generationId, e);
                // String.valueOf turns a null message into the text null, so the failures map
                // never holds a null value.
                gen.failures.put(epConfig.id, String.valueOf(e.getMessage()));
                // A handler that was created but failed later is destroyed here, since it is not
                // in handlers, where MountedGeneration.destroy would find it.
                if (handler != null) {
                    try {
                        handler.destroy();
                    } catch (Exception e2) {
                        logger.warn("Failed to destroy endpoint " + epConfig.id, e2);
                    }
                }
            }
        }
        return gen;
    }

    /**
     * The endpoint of the generation that the dispatch forces, else of one picked by the
     * mapping's weights. Each call must be balanced by releaseEndpoint.
     */
    public synchronized RefcountedEndpoint acquireEndpoint(String endpointId, PredictionQueryDispatch dispatch) {
        if (!enabled) {
            throw new IllegalStateException("Service " + serviceId + " is disabled");
        }
        if (mounted.isEmpty()) {
            throw new IllegalStateException("Service " + serviceId + " has no generation mapped");
        }
        MountedGeneration gen;
        // A forced generation must be mounted; it bypasses the weights, so even a generation of
        // weight zero can be reached this way.
        if (dispatch != null && dispatch.forcedGeneration != null) {
            gen = mounted.get(dispatch.forcedGeneration);
            if (gen == null) {
                throw new IllegalArgumentException("Generation " + dispatch.forcedGeneration + " is not mapped in service " + serviceId);
            }
        } else {
            gen = pickByWeight();
        }
        LambdaEndpointHandler<?> handler = gen.handlers.get(endpointId);
        // A missing handler is either one that failed to start, an IllegalStateException that the
        // controller base answers with 500, or an id the generation does not have, answered with
        // 404.
        if (handler == null) {
            String failure = gen.failures.get(endpointId);
            if (failure != null) {
                throw new IllegalStateException("Endpoint " + endpointId + " failed to start: " + failure);
            }
            throw new NoSuchElementException("Endpoint not found: " + endpointId + " in service " + serviceId);
        }
        // The count rises under the same monitor as the lookup, so a remount cannot destroy the
        // generation between the two.
        gen.refcount++;
        return new RefcountedEndpoint(gen, handler);
    }

    private MountedGeneration pickByWeight() {
        double total = 0;
        for (GenerationsMapping.Entry entry : mapping.entries) {
            total += entry.weight;
        }
        // The draw walks the cumulative weights: with weights 3 and 1, total is 4; r = 2.5 gives
        // 2.5 - 3 < 0, the first generation, and r = 3.2 gives 0.2 and then 0.2 - 1 < 0, the
        // second. A zero weight never takes r below zero by itself, so that generation is never
        // picked here.
        double r = ThreadLocalRandom.current().nextDouble() * total;
        for (GenerationsMapping.Entry entry : mapping.entries) {
            r -= entry.weight;
            if (r < 0) {
                return mounted.get(entry.generation);
            }
        }
        // Only reached through rounding: the last generation that has a weight.
        MountedGeneration last = null;
        for (GenerationsMapping.Entry entry : mapping.entries) {
            if (entry.weight > 0) {
                last = mounted.get(entry.generation);
            }
        }
        return last;
    }

    public void releaseEndpoint(RefcountedEndpoint re) {
        // Decrement and check happen under the monitor, so exactly one release sees a retired
        // generation reach zero; no new call can acquire it once it has left mounted.
        boolean destroy;
        synchronized (this) {
            re.generation.refcount--;
            destroy = re.generation.retired && re.generation.refcount == 0;
        }
        if (destroy) {
            re.generation.destroy();
        }
    }
}
