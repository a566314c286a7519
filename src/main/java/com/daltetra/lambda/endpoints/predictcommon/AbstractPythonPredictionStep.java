/*
 * Converts between a PipelineMessage and the JSON exchanged with a kernel that scores records.
 * toRecords serializes only the items with no ignore reason, so the kernel can receive fewer
 * records than there are items. toResponse walks all items again in order and matches the kernel's
 * results back to them, consuming one result per unflagged item. Both methods read
 * prePredictIgnoreReasons, which keeps them in agreement on which items were skipped.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A prediction step that sends the items to a kernel process as records. */
public abstract class AbstractPythonPredictionStep implements PredictionStep {

    /** The request sent to the kernel: the items to score, their count in serialized. */
    public static class PreparedRecords {
        public int serialized;
        public JsonObject obj = new JsonObject();
    }

    /**
     * The kernel's reply. predictionType is REGRESSION, CLASSIFICATION or FORECAST. For the first
     * two, results holds one entry per record sent, in order: JSON null when the model ignored it.
     * For FORECAST, results holds the forecast steps.
     */
    public static class InternalPredictionResponse {
        public String predictionType;
        public List<JsonElement> results = new ArrayList<>();
        public long execTimeUS;
    }

    /** Records of the items that are neither ignored nor removed, as "records". */
    protected PreparedRecords toRecords(PipelineMessage message, Map<String, SchemaColumn> preparationOutputSchema,
                                        PasswordEncryptionService passwordEncryptionService) throws Exception {
        PreparedRecords ret = new PreparedRecords();
        JsonArray records = new JsonArray();
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            // Index i addresses item i, its ignore reason and table row i alike, so the table rows
            // must stay aligned with the items.
            if (message.prePredictIgnoreReasons.get(i) == null) {
                records.add(message.rowAsJson(i, preparationOutputSchema));
                // For example, 5 items of which 2 are flagged send 3 records, and serialized ends
                // at 3.
                ret.serialized++;
            }
        }
        ret.obj.add("records", records);
        if (message.explanations != null) {
            ret.obj.add("explanations", message.explanations);
        }
        if (message.apiKey != null) {
            // The API key is decrypted when stored encrypted, and the kernel receives it as
            // usedAPIKey.
            ret.obj.addProperty("usedAPIKey", passwordEncryptionService.decryptIfEncrypted(message.apiKey.key));
        }
        return ret;
    }

    /** One result per item, in order; items ignored before or by the model are flagged with the reason. */
    public static PredictionResponse toResponse(PipelineMessage message, InternalPredictionResponse iret) {
        PredictionResponse ret = new PredictionResponse();
        // Forecast results are not per item, so they are parsed in the order received, with no
        // matching to items.
        if ("FORECAST".equals(iret.predictionType)) {
            for (JsonElement r : iret.results) {
                ret.results.add(JSON.parse(r, PredictionResponse.ForecastResponseItem.class));
            }
            return ret;
        }
        // Any type other than CLASSIFICATION, including null, is parsed as a regression item.
        Class<? extends PredictionResponse.PredictionResponseItem> itemClass = "CLASSIFICATION".equals(iret.predictionType)
                ? PredictionResponse.ClassificationResponseItem.class : PredictionResponse.RegressionResponseItem.class;
        int next = 0;
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            PredictionResponse.IgnoreReason reason = message.prePredictIgnoreReasons.get(i);
            // next advances only for unflagged items. For example, with items A, B, C, B flagged
            // and results [r0, r1], A gets r0, B keeps its reason and C gets r1. Items left over
            // once the results run out come out as ignored by the model.
            JsonElement r = reason == null && next < iret.results.size() ? iret.results.get(next++) : null;
            // A JSON null, or any result that is not an object, marks the item ignored, with the
            // item's own reason or IGNORED_BY_MODEL.
            if (r == null || !r.isJsonObject()) {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = reason != null ? reason : PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
                ret.results.add(item);
            } else {
                ret.results.add(JSON.parse(r, itemClass));
            }
        }
        return ret;
    }
}
