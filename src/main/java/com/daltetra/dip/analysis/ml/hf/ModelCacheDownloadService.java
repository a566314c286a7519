/*
 * Downloads a model by asking the hub for its description, pinning the revision and recording the
 * base model. Each listed file goes into a staging folder, which the data provider then stores as
 * the model's folder. Whatever happens, the staging folder is gone at the end: moved by store on
 * success, deleted on failure.
 */
package com.daltetra.dip.analysis.ml.hf;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/** Downloads models from the Hugging Face hub into the model cache. */
public class ModelCacheDownloadService {
    @Autowired
    private HuggingFaceClientFactory clientFactory;
    @Autowired
    private ModelCacheDataProvider dataProvider;

    /** Fetches the model's file list at its current revision, then each file; returns the local model folder. */
    public File download(String modelKey) throws Exception {
        // Validates the key before any network call; the returned folder is not needed.
        dataProvider.getModelDir(modelKey);
        HuggingFaceClientFactory.HuggingFaceClient client = clientFactory.newClient();
        JsonObject info = client.getModelInfo(modelKey);
        ModelCacheDataProvider.ModelMetadata md = new ModelCacheDataProvider.ModelMetadata();
        md.modelKey = modelKey;
        // Pins every file to the commit sha from the description, so all files come from one
        // revision. "main" is used only when no sha is given.
        md.revision = info.has("sha") ? info.get("sha").getAsString() : "main";
        md.source = "download";
        md.files = new ArrayList<>();
        JsonObject cardData = info.getAsJsonObject("cardData");
        // Only a single string is kept. A list of base models, or a missing card, leaves
        // baseModelKey null.
        if (cardData != null && cardData.has("base_model") && cardData.get("base_model").isJsonPrimitive()) {
            md.baseModelKey = cardData.get("base_model").getAsString();
        }
        File staging = dataProvider.newStagingDir();
        try {
            for (JsonElement sibling : info.getAsJsonArray("siblings")) {
                String file = sibling.getAsJsonObject().get("rfilename").getAsString();
                logger.infoV("Downloading %s of model %s", file, modelKey);
                // getWithin builds staging/model/file for names that contain subfolders.
                client.downloadFile(modelKey, md.revision, file, DKUFileUtils.getWithin(staging, "model", file).toPath());
                // Added only after the file downloaded, so the list matches what is on disk.
                md.files.add(file);
            }
            // Ensures model/ exists even when the description lists no files, so the stored model
            // always has its model folder.
            DKUFileUtils.mkdirs(new File(staging, "model"));
            md.cachedOn = System.currentTimeMillis();
            // Returns the model/ folder inside the stored location.
            return dataProvider.store(staging, md);
        } finally {
            // After a successful store the staging folder has moved away, so this deletes only
            // what a failed download left behind.
            if (staging.exists()) {
                DKUFileUtils.forceDelete(staging);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.model-cache");
}
