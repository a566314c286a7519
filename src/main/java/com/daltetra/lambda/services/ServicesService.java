/*
 * Owns the registry of services on the node: a sorted map from service id to ServiceManager,
 * filled from the services folder at startup and by createService later. Every change to a service
 * goes the same way: the new value is written to state.json under the instance monitor, then the
 * manager remounts from that file, so the file is the single source at startup and at run time.
 * Generations are imported as zip archives into their own folders and are mounted only once a
 * mapping names them. Lookups throw NoSuchElementException for an unknown id, which the
 * controllers answer with 404.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * The services of the node, under $DKU_LAMBDA_HOME/services/&lt;serviceId&gt;/: state.json (enabled,
 * main endpoint, generations mapping) and gens/&lt;generationId&gt;/. The services found there are
 * mounted again when the server starts.
 */
public class ServicesService implements ApplicationListener<ContextRefreshedEvent> {
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.services");
    /**
     * Ids become folder names, so only letters, digits, underscore, dot and hyphen are allowed,
     * which keeps out slashes and spaces.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_.-]+$");

    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    private EndpointFactory endpointFactory;

    /**
     * TreeMap keeps ids sorted, so listServices and listActiveServiceIds return them in id order;
     * guarded by the instance monitor.
     */
    private final Map<String, ServiceManager> managers = new TreeMap<>();
    /**
     * ContextRefreshedEvent can be published more than once, for instance on each refresh of a
     * context, so this flag makes loading run only the first time.
     */
    private boolean loaded;

    /** What state.json holds. */
    public static class ServiceState {
        public String serviceId;
        public boolean enabled = true;
        public String mainEndpointId;
        /** The generation imported last, that switch-to-newest maps. */
        public String newestGeneration;
        public GenerationsMapping mapping;
    }

    public static class ServiceSummaryState {
        public String serviceId;
        public boolean enabled;
        public GenerationsMapping mapping;
        public String notAliveReason;
    }

    public static class GenerationInfo {
        public String generationId;
        public boolean mounted;
    }

    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        if (loaded) {
            return;
        }
        loaded = true;
        // Only folders holding a state.json count as services; listFiles returns null when the
        // services folder is missing or unreadable, which is treated as no service.
        File[] dirs = servicesFolder().listFiles(f -> new File(f, "state.json").isFile());
        for (File dir : dirs == null ? new File[0] : dirs) {
            try {
                ServiceManager sm = new ServiceManager(this, dir.getName());
                // The manager is registered before remounting, so a service whose state or
                // generations fail to load stays listed and can be changed through the API.
                managers.put(dir.getName(), sm);
                sm.remountFromState();
                logger.info("Loaded service " + dir.getName());
            } catch (Exception e) {
                logger.error("Failed to load service " + dir.getName(), e);
            }
        }
    }

    File servicesFolder() {
        return lambdaContext.getFile("services");
    }

    File serviceFolder(String serviceId) {
        return DKUFileUtils.getWithin(servicesFolder(), serviceId);
    }

    File generationFolder(String serviceId, String generationId) {
        return DKUFileUtils.getWithin(serviceFolder(serviceId), "gens", generationId);
    }

    EndpointFactory getEndpointFactory() {
        return endpointFactory;
    }

    public synchronized ServiceState readState(String serviceId) throws IOException {
        // The registry check comes first, so an unregistered id fails with NoSuchElementException
        // before any file is read.
        getServiceManagerCheck(serviceId);
        return JSON.parseFile(new File(serviceFolder(serviceId), "state.json"), ServiceState.class);
    }

    synchronized void saveState(ServiceState state) throws IOException {
        JSON.prettyToFile(state, new File(serviceFolder(state.serviceId), "state.json"));
    }

    public synchronized ServiceManager getServiceManager(String serviceId) {
        return managers.get(serviceId);
    }

    public synchronized ServiceManager getServiceManagerCheck(String serviceId) {
        ServiceManager sm = managers.get(serviceId);
        if (sm == null) {
            throw new NoSuchElementException("Service not found: " + serviceId);
        }
        return sm;
    }

    /**
     * Zero services and several services both fail with NoSuchElementException, so callers get 404
     * in both cases.
     */
    public synchronized ServiceManager getUniqueServiceManagerCheckExistence() {
        if (managers.size() != 1) {
            throw new NoSuchElementException("Expected exactly one service on this node, found " + managers.size());
        }
        return managers.values().iterator().next();
    }

    public synchronized List<ServiceSummaryState> listServices() throws IOException {
        List<ServiceSummaryState> ret = new ArrayList<>();
        for (String serviceId : managers.keySet()) {
            // Enabled and mapping come from state.json, while the not-alive reason comes from what
            // is mounted; the two differ when a remount failed after the state was saved.
            ServiceState state = readState(serviceId);
            ServiceSummaryState summary = new ServiceSummaryState();
            summary.serviceId = serviceId;
            summary.enabled = state.enabled;
            summary.mapping = state.mapping;
            summary.notAliveReason = managers.get(serviceId).getNotAliveSimpleReason();
            ret.add(summary);
        }
        return ret;
    }

    /** The services that are enabled and have generations mapped. */
    public synchronized List<String> listActiveServiceIds() {
        List<String> ret = new ArrayList<>();
        managers.forEach((id, sm) -> {
            if (sm.isActive()) {
                ret.add(id);
            }
        });
        return ret;
    }

    public Collection<GenerationInfo> getGenerations(String serviceId) throws IOException {
        ServiceManager sm = getServiceManagerCheck(serviceId);
        List<GenerationInfo> ret = new ArrayList<>();
        File[] dirs = new File(serviceFolder(serviceId), "gens").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            GenerationInfo info = new GenerationInfo();
            info.generationId = dir.getName();
            info.mounted = sm.isMounted(dir.getName());
            ret.add(info);
        }
        // Ids sort as strings, so g10 comes before g2; mounted is taken from the manager, not from
        // state.json.
        ret.sort((a, b) -> a.generationId.compareTo(b.generationId));
        return ret;
    }

    public synchronized ServiceManager createService(String serviceId, String mainEndpointId) throws IOException {
        if (serviceId == null || !ID_PATTERN.matcher(serviceId).matches()) {
            throw new IllegalArgumentException("Invalid service id: " + serviceId);
        }
        if (managers.containsKey(serviceId)) {
            throw new IllegalArgumentException("Service already exists: " + serviceId);
        }
        // The folder is created and state.json written before the manager is registered; a new
        // service starts enabled with no mapping, so it is not active until setMapping.
        DKUFileUtils.mkdirs(new File(serviceFolder(serviceId), "gens"));
        ServiceState state = new ServiceState();
        state.serviceId = serviceId;
        state.mainEndpointId = mainEndpointId;
        saveState(state);
        ServiceManager sm = new ServiceManager(this, serviceId);
        managers.put(serviceId, sm);
        return sm;
    }

    public void deleteService(String serviceId) throws IOException {
        ServiceManager sm;
        synchronized (this) {
            sm = getServiceManagerCheck(serviceId);
            // Unregistered under the lock so lookups fail at once; unmounting and deleting the
            // folder run outside it, and generations still held by calls are destroyed on their
            // last release.
            managers.remove(serviceId);
        }
        sm.unmount();
        DKUFileUtils.forceDelete(serviceFolder(serviceId));
    }

    /**
     * Extracts a generation archive (a zip whose root holds service.json) as a new generation of
     * the service; its id defaults to the archive's name without ".zip".
     */
    public GenerationInfo importGeneration(String serviceId, File archive, String generationId) throws IOException {
        getServiceManagerCheck(serviceId);
        if (!archive.isFile()) {
            throw new IllegalArgumentException("Archive not found: " + archive);
        }
        if (generationId == null) {
            // An archive named v3.zip gives generation v3; a name without .zip is used whole.
            generationId = archive.getName().replaceFirst("\\.zip$", "");
        }
        if (!ID_PATTERN.matcher(generationId).matches()) {
            throw new IllegalArgumentException("Invalid generation id: " + generationId);
        }
        File target = generationFolder(serviceId, generationId);
        File tmp = new File(serviceFolder(serviceId), "tmp-import-" + generationId);
        // Creating the temporary folder under the lock reserves the id, so two imports of the same
        // id cannot both pass this check.
        synchronized (this) {
            if (target.exists() || tmp.exists()) {
                throw new IllegalArgumentException("Generation already exists: " + generationId);
            }
            DKUFileUtils.mkdirs(tmp);
        }
        try {
            try (InputStream is = new FileInputStream(archive)) {
                // The archive is extracted to a temporary folder and renamed into gens only once
                // complete, so setMapping and getGenerations never see a partly extracted
                // generation.
                DKUFileUtils.unzipInputStream(tmp, is);
            }
            // Fails on a missing or unreadable service.json, before the generation is listed.
            new ServiceGenContext(serviceId, generationId, tmp);
            if (!tmp.renameTo(target)) {
                throw new IOException("Failed to move generation to " + target);
            }
        } finally {
            // Still present only when extraction, the service.json check or the rename failed,
            // since a successful rename moves it away.
            if (tmp.exists()) {
                DKUFileUtils.forceDelete(tmp);
            }
        }
        synchronized (this) {
            ServiceState state = readState(serviceId);
            // Only newestGeneration changes; the mapping is untouched, so the new generation
            // serves no call until it is mapped.
            state.newestGeneration = generationId;
            saveState(state);
        }
        logger.info("Imported generation " + generationId + " of service " + serviceId);
        GenerationInfo info = new GenerationInfo();
        info.generationId = generationId;
        return info;
    }

    public void setMapping(String serviceId, GenerationsMapping mapping) throws Exception {
        setMapping(serviceId, mapping, false);
    }

    public void setMapping(String serviceId, GenerationsMapping mapping, boolean forceRebuildEnv) throws Exception {
        ServiceManager sm = getServiceManagerCheck(serviceId);
        // Every entry is checked before anything is saved, so a rejected mapping leaves state.json
        // and the mounted generations as they were.
        if (mapping == null || mapping.entries == null || mapping.entries.isEmpty()) {
            throw new IllegalArgumentException("The mapping needs at least one generation");
        }
        double total = 0;
        for (GenerationsMapping.Entry e : mapping.entries) {
            if (e.generation == null || !generationFolder(serviceId, e.generation).isDirectory()) {
                throw new NoSuchElementException("Generation not found: " + e.generation);
            }
            if (e.weight < 0) {
                throw new IllegalArgumentException("Negative weight for generation " + e.generation);
            }
            total += e.weight;
        }
        // pickByWeight needs a positive total to draw from: weights 0 and 0 fail here, while 0 and
        // 2 pass and always pick the second generation.
        if (total <= 0) {
            throw new IllegalArgumentException("The weights of the mapping sum to zero");
        }
        // Read, change and save run under the monitor so a concurrent change to another field of
        // state.json is not lost; the remount runs afterwards, outside it.
        synchronized (this) {
            ServiceState state = readState(serviceId);
            state.mapping = mapping;
            saveState(state);
        }
        sm.remountFromState(forceRebuildEnv);
    }

    /** Maps the generation imported last, alone. */
    public void switchToNewest(String serviceId, JsonObject auditMetadata, boolean forceRebuildEnv) throws Exception {
        // readState fails first for an unknown service, before the check for a missing generation.
        String newest = readState(serviceId).newestGeneration;
        if (newest == null) {
            throw new IllegalArgumentException("Service " + serviceId + " has no generation");
        }
        GenerationsMapping mapping = new GenerationsMapping();
        GenerationsMapping.Entry entry = new GenerationsMapping.Entry();
        entry.generation = newest;
        mapping.entries.add(entry);
        // The audit metadata is saved with the mapping in state.json.
        mapping.auditMetadata = auditMetadata;
        setMapping(serviceId, mapping, forceRebuildEnv);
    }

    public void setEnabled(String serviceId, boolean enabled) throws Exception {
        ServiceManager sm = getServiceManagerCheck(serviceId);
        synchronized (this) {
            ServiceState state = readState(serviceId);
            state.enabled = enabled;
            saveState(state);
        }
        // After disabling, the remount mounts no generation; after enabling, it mounts the saved
        // mapping again.
        sm.remountFromState();
    }
}
