/*
 * Reply of the prediction endpoints: one item per scored row, whose subclass depends on the task
 * (regression, classification or forecast), plus the time spent in each stage. The audit-only
 * enrichment list is transient, so Gson leaves it out of the reply sent to the client.
 */
package com.daltetra.lambda.model.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredictionResponse {
    public List<PredictionResponseItem> results = new ArrayList<>();
    public Timing timing = new Timing();
    /** Post-enrichment data of each item, kept for the audit only. */
    public transient List<JsonObject> postEnrichDataForAudit;

    /** Durations in microseconds. */
    public static class Timing {
        public long preProcessing;
        public long wait;
        public long enrich;
        public long preparation;
        public long prediction;
        public long postProcessing;
        public long functionInternal;
    }

    /**
     * Why a row was left unscored: by the model itself or by a script.
     */
    public enum IgnoreReason {
        IGNORED_BY_MODEL,
        IGNORED_BY_SCRIPT
    }

    public static class PredictionResponseItem {
        public boolean ignored;
        public IgnoreReason ignoreReason;
        public Map<String, Double> explanations;
        public JsonObject postEnrich;
    }

    public static class RegressionResponseItem extends PredictionResponseItem {
        public double prediction;
    }

    public static class ClassificationResponseItem extends PredictionResponseItem {
        public String prediction;
        public Map<String, Double> probas;
    }

    /** One forecast step after the last row of the series. */
    public static class ForecastResponseItem extends PredictionResponseItem {
        public String time;
        public double forecast;
    }
}
