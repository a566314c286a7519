/*
 * Immutable triple naming one version of a saved model in a project. toString joins the parts with
 * dashes: ("P", "m1", "3") gives "S-P-m1-3".
 */
package com.daltetra.dip.analysis.ml;

public class FullModelId {
    public final String projectKey;
    public final String savedModelId;
    public final String savedModelVersion;

    public FullModelId(String projectKey, String savedModelId, String savedModelVersion) {
        this.projectKey = projectKey;
        this.savedModelId = savedModelId;
        this.savedModelVersion = savedModelVersion;
    }

    @Override
    public String toString() {
        return "S-" + projectKey + "-" + savedModelId + "-" + savedModelVersion;
    }
}
