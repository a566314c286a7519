/*
 * Holds the weighted generation entries of a service plus free audit metadata.
 */
package com.daltetra.lambda.model.serverconfig;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Which generations of a service answer its calls, each with a weight. */
public class GenerationsMapping {
    public List<Entry> entries = new ArrayList<>();
    /** Free metadata of whoever set the mapping (apiDeployerDeployment.deploymentId). */
    public JsonObject auditMetadata;

    public static class Entry {
        public String generation;
        /**
         * Defaults to 1 when the entry gives none; weights are plain doubles with no range check
         * here.
         */
        public double weight = 1;
    }
}
