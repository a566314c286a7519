/*
 * Parses a full object reference and keeps only its project key.
 */
package com.daltetra.dip.util;

/** A reference to an object of a project, written "PROJECTKEY.objectId". */
public class AnyLoc {
    private final String projectKey;

    private AnyLoc(String projectKey) {
        this.projectKey = projectKey;
    }

    /** Fails when the reference does not name its project. */
    public static AnyLoc resolveFull(String fullId) {
        int dot = fullId == null ? -1 : fullId.indexOf('.');
        // Rejects null, a missing or leading dot and a trailing dot: "P", ".x" and "P." all fail.
        if (dot <= 0 || dot == fullId.length() - 1) {
            throw new IllegalArgumentException("Not a full object reference (PROJECTKEY.id): " + fullId);
        }
        // The first dot splits, so "PROJ.a.b" gives "PROJ".
        return new AnyLoc(fullId.substring(0, dot));
    }

    public String getProjectKey() {
        return projectKey;
    }
}
