/*
 * Loads a model from a folder given as a URL and scores records against it with plain arithmetic.
 * Regression and causal models give the intercept plus the weighted sum of the features,
 * classification computes one such linear score per class and turns them into probabilities, and
 * forecast models extend the target of a series of dated rows. The model JSON is kept as read and
 * looked up on every call, so a missing key fails when it is used, not when the model loads.
 */
package com.daltetra.scoring.builders;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Java scoring engine. It reads the plain model format of README from a model
 * folder: dss_pipeline_meta.json ({"isValid": true}) and dss_pipeline_model.gz (the model JSON,
 * gzipped), and scores linear regression, softmax classification, causal effect and drift forecast
 * models. python/daltetra/apinode/predict/engine.py computes the same from model.json.
 */
public class Build {
    public static class DssPipelineMeta {
        public boolean isValid;
    }

    public static DssPipelineMeta pipelineMeta(URL modelFolder) throws IOException {
        // The name is resolved against the folder URL, which must end with a slash for it to be
        // appended instead of replacing the last path segment.
        try (InputStream is = new URL(modelFolder, "dss_pipeline_meta.json").openStream()) {
            return JSON.parse(is, DssPipelineMeta.class);
        }
    }

    public static Build load(URL modelFolder) throws IOException {
        // The model file is gzip-compressed JSON, decompressed while it is parsed.
        try (InputStream is = new GZIPInputStream(new URL(modelFolder, "dss_pipeline_model.gz").openStream())) {
            return new Build(JSON.parse(is, JsonObject.class));
        }
    }

    private final JsonObject model;

    private Build(JsonObject model) {
        this.model = model;
    }

    /** REGRESSION, CLASSIFICATION or FORECAST; a causal model scores its effect as a regression. */
    public String getPredictionType() {
        String type = model.get("predictionType").getAsString();
        return "CAUSAL".equals(type) ? "REGRESSION" : type;
    }

    /** The result of one record, or JSON null when a feature is missing or not a number. */
    public JsonElement score(JsonObject record, boolean explain) {
        JsonArray features = model.getAsJsonArray("features");
        double[] x = new double[features.size()];
        for (int j = 0; j < x.length; j++) {
            // A missing feature gives null here, and a null or an unparseable value ends in a
            // RuntimeException below.
            JsonElement v = record.get(features.get(j).getAsString());
            try {
                // Values are read through getAsString, so JSON numbers and numeric strings such as
                // "3.5" are both accepted.
                x[j] = Double.parseDouble(v.getAsString());
            } catch (RuntimeException e) {
                return JsonNull.INSTANCE;
            }
        }
        JsonObject ret = new JsonObject();
        JsonArray weights;
        if ("CLASSIFICATION".equals(getPredictionType())) {
            JsonArray classes = model.getAsJsonArray("classes");
            double[] scores = new double[classes.size()];
            double max = Double.NEGATIVE_INFINITY;
            int best = 0;
            for (int k = 0; k < scores.length; k++) {
                // Each class has its own intercept and coefficient row at the same index as in
                // classes; on a tie the earlier class wins because the test is strictly greater.
                scores[k] = linear(model.getAsJsonArray("intercept").get(k).getAsDouble(),
                        model.getAsJsonArray("coefficients").get(k).getAsJsonArray(), x);
                if (scores[k] > max) {
                    max = scores[k];
                    best = k;
                }
            }
            double sum = 0;
            for (int k = 0; k < scores.length; k++) {
                // Subtracting the max keeps exp from overflowing on large scores without changing
                // the ratios: scores 0 and ln 3 give 1/3 and 1, sum 4/3, so probabilities 0.25 and
                // 0.75.
                sum += Math.exp(scores[k] - max);
            }
            JsonObject probas = new JsonObject();
            for (int k = 0; k < scores.length; k++) {
                probas.addProperty(classes.get(k).getAsString(), Math.exp(scores[k] - max) / sum);
            }
            ret.addProperty("prediction", classes.get(best).getAsString());
            ret.add("probas", probas);
            // A classification explains its prediction with the coefficient row of the predicted
            // class.
            weights = model.getAsJsonArray("coefficients").get(best).getAsJsonArray();
        } else {
            weights = model.getAsJsonArray("coefficients");
            ret.addProperty("prediction", linear(model.get("intercept").getAsDouble(), weights, x));
        }
        if (explain) {
            JsonObject explanations = new JsonObject();
            for (int j = 0; j < x.length; j++) {
                // Each feature's share of the linear score, intercept left out: weight 2 and value
                // 3 give 6.
                explanations.addProperty(features.get(j).getAsString(), weights.get(j).getAsDouble() * x[j]);
            }
            ret.add("explanations", explanations);
        }
        return ret;
    }

    private static double linear(double intercept, JsonArray weights, double[] x) {
        double y = intercept;
        for (int j = 0; j < x.length; j++) {
            y += weights.get(j).getAsDouble() * x[j];
        }
        return y;
    }

    /**
     * Drift forecast of the rows, oldest first: "horizon" steps after the last row, each step as
     * far in days as the last two rows are apart, the target going on at its mean change per row.
     */
    public JsonArray forecast(List<JsonObject> rows) {
        String timeVar = model.get("timeVariable").getAsString();
        String targetVar = model.get("targetVariable").getAsString();
        int n = rows.size();
        // rows must not be empty; with a single row the slope is 0 and steps are one day apart.
        double first = rows.get(0).get(targetVar).getAsDouble();
        double last = rows.get(n - 1).get(targetVar).getAsDouble();
        // Mean change per row from first to last: targets 10, 12, 16 give (16 - 10) / 2 = 3.
        double slope = n > 1 ? (last - first) / (n - 1) : 0;
        LocalDate lastTime = LocalDate.parse(rows.get(n - 1).get(timeVar).getAsString());
        long stepDays = n > 1 ? ChronoUnit.DAYS.between(LocalDate.parse(rows.get(n - 2).get(timeVar).getAsString()), lastTime) : 1;
        JsonArray ret = new JsonArray();
        for (int h = 1; h <= model.get("horizon").getAsInt(); h++) {
            JsonObject step = new JsonObject();
            // With the last two rows 7 days apart, a last target of 16, a slope of 3 and horizon
            // 2, the steps fall 7 and 14 days after the last row with forecasts 19 and 22.
            step.addProperty("time", lastTime.plusDays(h * stepDays).toString());
            step.addProperty("forecast", last + h * slope);
            ret.add(step);
        }
        return ret;
    }
}
