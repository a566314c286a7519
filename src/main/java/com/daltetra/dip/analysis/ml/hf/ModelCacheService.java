/*
 * Fronts the model cache for callers. Imports and downloads both go through a staging folder that
 * the data provider stores under the model's key, replacing any earlier copy. importModel, clear
 * and downloadModelIfNeeded are synchronized on the service, so cache writes run one at a time.
 * Lookups are not synchronized and read whatever metadata.json is present; a missing file means
 * not cached.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The cache of Hugging Face models that endpoint code uses. Models come in by import of an archive
 * or by download from the hub.
 */
public class ModelCacheService {
    @Autowired
    private ModelCacheDataProvider dataProvider;
    @Autowired
    private ModelCacheDownloadService downloadService;

    /**
     * Filled by importModel with one entry per imported folder, in the order they were stored.
     */
    public static class ModelImportResult {
        public static class ImportedModel {
            public String modelKey;
            public String localPath;
        }

        public List<ImportedModel> importedModels = new ArrayList<>();
    }

    /**
     * Imports each top-level folder of an extracted archive: its metadata.json names the model
     * ("modelKey", optional "baseModelKey" and "revision") and its model/ folder holds the files.
     */
    public synchronized void importModel(DSSAuthCtx authCtx, File extractedModelDir, ModelImportResult result) throws Exception {
        // Keeps only entries holding a metadata.json. listFiles gives null when the path is not a
        // readable folder; both null and an empty result are rejected.
        File[] folders = extractedModelDir.listFiles(f -> new File(f, "metadata.json").isFile());
        if (folders == null || folders.length == 0) {
            throw new IllegalArgumentException("The archive holds no model folder with a metadata.json");
        }
        for (File folder : folders) {
            ModelCacheDataProvider.ModelMetadata md = JSON.parseFile(new File(folder, "metadata.json"), ModelCacheDataProvider.ModelMetadata.class);
            // Validates the key before a staging folder exists, so a bad key fails without leaving
            // files behind.
            dataProvider.getModelDir(md.modelKey);
            File staging = dataProvider.newStagingDir();
            File model = new File(staging, "model");
            DKUFileUtils.mkdirs(model);
            Path source = new File(folder, "model").toPath();
            // A folder without model/ still imports, with an empty model folder and an empty file
            // list.
            if (Files.isDirectory(source)) {
                DKUFileUtils.copyDir(source, model.toPath());
            }
            try (Stream<Path> files = Files.walk(model.toPath())) {
                // Recomputed from what was copied, ignoring any list in the archive. Paths are
                // relative and sorted: model/a/w.bin gives "a/w.bin".
                md.files = files.filter(Files::isRegularFile).map(p -> model.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
            }
            // Source and timestamp always come from this import, whatever the archive's metadata
            // said.
            md.source = "import";
            md.cachedOn = System.currentTimeMillis();
            logger.infoV("Importing model %s into the cache", md.modelKey);
            ModelImportResult.ImportedModel imported = new ModelImportResult.ImportedModel();
            imported.modelKey = md.modelKey;
            // Replaces any cached model with the same key. If a later folder fails, the earlier
            // ones stay stored and listed in result.
            imported.localPath = dataProvider.store(staging, md).getAbsolutePath();
            result.importedModels.add(imported);
        }
    }

    public synchronized void clear() throws Exception {
        // Synchronized, so it never deletes the root in the middle of an import or download.
        dataProvider.clear();
    }

    /** Null when the model is not cached. */
    public String getLocalModelPath(String modelKey) throws Exception {
        // An invalid key throws IllegalArgumentException from getModelDir rather than returning
        // null.
        return dataProvider.getMetadataOrNull(modelKey) == null ? null : new File(dataProvider.getModelDir(modelKey), "model").getAbsolutePath();
    }

    /** The model this one derives from (e.g. the base of an adapter); null when none or not cached. */
    public String getBaseModelKey(String modelKey) throws Exception {
        ModelCacheDataProvider.ModelMetadata md = dataProvider.getMetadataOrNull(modelKey);
        return md == null ? null : md.baseModelKey;
    }

    public synchronized void downloadModelIfNeeded(String modelKey, DSSAuthCtx authCtx, String connectionName) throws Exception {
        // The check and the download share one lock, so concurrent calls for an uncached model
        // download it once and the second call finds its metadata. Other synchronized calls wait
        // for the whole download.
        if (dataProvider.getMetadataOrNull(modelKey) == null) {
            logger.infoV("Model %s is not cached, downloading it", modelKey);
            downloadService.download(modelKey);
        }
    }

    public ModelCacheDataProvider.ModelMetadata getModelMetadata_Check(String modelKey, DSSAuthCtx authCtx, String connectionName) throws Exception {
        ModelCacheDataProvider.ModelMetadata md = dataProvider.getMetadataOrNull(modelKey);
        if (md == null) {
            // Unlike the lookups above, a missing model throws instead of returning null.
            throw new IllegalArgumentException("Model not in cache: " + modelKey);
        }
        return md;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.model-cache");
}
