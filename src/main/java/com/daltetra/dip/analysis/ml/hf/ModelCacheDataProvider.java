/*
 * Maps model keys to folders under the cache root, validating each key first. New content is
 * assembled in a staging folder inside the root, and store then moves it in place of the model's
 * folder. A model counts as cached exactly when its metadata.json exists, and store writes that
 * file before the move.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Layout of the model cache, $DKU_LAMBDA_HOME/model-cache: one folder per model key ("org/name"
 * stored as "org--name"), holding metadata.json and the model's files under model/.
 */
public class ModelCacheDataProvider {
    @Autowired
    private LambdaContext lambdaContext;

    public static class ModelMetadata {
        public String modelKey;
        public String baseModelKey;
        public String revision;
        /** "import" or "download". */
        public String source;
        public long cachedOn;
        /**
         * Paths relative to model/.
         */
        public List<String> files;
    }

    public File getRoot() {
        return lambdaContext.getFile("model-cache");
    }

    public File getModelDir(String modelKey) {
        // Accepts one or two segments of letters, digits, "_", "." and "-". "org/name-1.0" passes
        // and "a/b/c" fails. "../x" matches the pattern, so the ".." test is what rejects it.
        if (modelKey == null || !modelKey.matches("[\\w.-]+(/[\\w.-]+)?") || modelKey.contains("..")) {
            throw new IllegalArgumentException("Invalid model key: " + modelKey);
        }
        // Example: "org/name" becomes the folder "org--name".
        return new File(getRoot(), modelKey.replace("/", "--"));
    }

    /** Null when the model is not in the cache. */
    public ModelMetadata getMetadataOrNull(String modelKey) throws IOException {
        File f = new File(getModelDir(modelKey), "metadata.json");
        // A missing file gives null. A present but unreadable file makes the parse throw instead.
        return f.isFile() ? JSON.parseFile(f, ModelMetadata.class) : null;
    }

    /** A folder inside the cache root, where a model is assembled before it is stored. */
    public File newStagingDir() throws IOException {
        // A random suffix keeps concurrent staging folders apart. The leading dot keeps them out
        // of valid-key folder names. Placing them under the root keeps store's move on one file
        // system.
        File dir = new File(getRoot(), ".staging-" + SecretKeyGenerator.generate(12));
        DKUFileUtils.mkdirs(dir);
        return dir;
    }

    /** Stores a staging folder holding model/ as the model's folder, replacing what was cached. */
    public File store(File stagingDir, ModelMetadata metadata) throws IOException {
        // Metadata goes in before the move, so the model never appears in its final place without
        // metadata.json.
        JSON.prettyToFile(metadata, new File(stagingDir, "metadata.json"));
        File modelDir = getModelDir(metadata.modelKey);
        if (modelDir.exists()) {
            // A move onto an existing non-empty folder fails, so the old copy is deleted first.
            // Between this delete and the move, the model reads as not cached.
            DKUFileUtils.forceDelete(modelDir);
        }
        // ATOMIC_MOVE makes the folder appear whole or not at all, and throws where the file
        // system cannot move atomically.
        Files.move(stagingDir.toPath(), modelDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return new File(modelDir, "model");
    }

    public void clear() throws IOException {
        File root = getRoot();
        if (root.exists()) {
            // Removes every cached model and any staging folders, all of which sit under the root.
            DKUFileUtils.forceDelete(root);
        }
    }
}
