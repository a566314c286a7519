/*
 * Plain holder of the project, saved model and version ids that a bundled version came from.
 */
package com.daltetra.lambda.model.serverconfig;

/** Origin of a saved model version bundled in a generation. */
public class BundledSMVersion {
    public String originalProjectKey;
    public String originalSavedModelId;
    public String originalSavedModelVersion;
}
