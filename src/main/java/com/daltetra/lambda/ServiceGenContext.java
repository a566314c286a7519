/*
 * Loads one generation of a service from its folder and resolves the files inside it. The
 * constructor reads service.json once, binds it to LambdaServiceConfig and rebuilds the endpoint
 * list through EndpointFactory; the getters then locate endpoint files, resource folders and model
 * folders, kept within the generation folder by getWithin.
 */
package com.daltetra.lambda;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.endpoints.EndpointFactory;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One generation of a service, in its folder services/&lt;serviceId&gt;/gens/&lt;generationId&gt;/:
 * service.json (the LambdaServiceConfig, endpoints parsed into the config class of their type),
 * endpoint-&lt;endpointId&gt;/ folders and models/&lt;modelId&gt;/ folders.
 */
public class ServiceGenContext {
    public static final String CONFIG_FILE = "service.json";

    private final String serviceId;
    private final String generationId;
    private final File baseFolder;
    private final LambdaServiceConfig config;

    public ServiceGenContext(String serviceId, String generationId, File baseFolder) throws IOException {
        this.serviceId = serviceId;
        this.generationId = generationId;
        this.baseFolder = baseFolder;
        File configFile = new File(baseFolder, CONFIG_FILE);
        // A missing service.json, or a folder in its place, stops the load with
        // IllegalArgumentException before any parsing.
        if (!configFile.isFile()) {
            throw new IllegalArgumentException("Generation " + generationId + " has no " + CONFIG_FILE);
        }
        // Read first as a raw tree so the endpoints can be parsed apart from the rest of the
        // config.
        JsonObject raw = JSON.parseFile(configFile, JsonObject.class);
        this.config = JSON.parse(raw, LambdaServiceConfig.class);
        // Whatever Gson bound to endpoints is replaced, since Gson can't know each endpoint's
        // config class; a file without "endpoints" leaves an empty list.
        config.endpoints = new ArrayList<>();
        if (raw.has("endpoints")) {
            for (JsonElement endpoint : raw.getAsJsonArray("endpoints")) {
                // Endpoints keep their file order; an entry that is not a JSON object makes
                // getAsJsonObject throw.
                config.endpoints.add(EndpointFactory.parseConfig(endpoint.getAsJsonObject()));
            }
        }
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getGenerationId() {
        return generationId;
    }

    public LambdaServiceConfig getConfig() {
        return config;
    }

    public File getBaseFolder() {
        return baseFolder;
    }

    public File getFileInEndpointFolder(String endpointId, String name) {
        // Endpoint "e1" and name "x.py" give <base>/endpoint-e1/x.py; an id or name whose ".."
        // climbs out of the base throws.
        return DKUFileUtils.getWithin(baseFolder, "endpoint-" + endpointId, name);
    }

    /** The endpoint folder's "resources" subfolder, when present. */
    public List<String> getResourceFolders(String endpointId) {
        File resources = getFileInEndpointFolder(endpointId, "resources");
        // A list of at most one absolute path, empty when the folder is absent.
        return resources.isDirectory() ? List.of(resources.getAbsolutePath()) : List.of();
    }

    public File getModelFolder(String modelId) {
        return DKUFileUtils.getWithin(baseFolder, "models", modelId);
    }

    /** The model's sm_version.json; null when the model has none. */
    public BundledSMVersion getModelConfig(String modelId) throws IOException {
        if (modelId == null) {
            // A null model id means no model and yields null instead of a path error.
            return null;
        }
        File f = new File(getModelFolder(modelId), "sm_version.json");
        return f.isFile() ? JSON.parseFile(f, BundledSMVersion.class) : null;
    }
}
