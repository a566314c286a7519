/*
 * Plain fields bound from the config JSON. managed is a boxed Boolean, so a key whose JSON lacks
 * the field keeps null.
 */
package com.daltetra.common.server;

/** Fields common to the admin and query API keys, as stored in the config JSON. */
public class APIKeyBase {
    public String id;
    public String key;
    public String label;
    public String description;
    public long createdOn;
    public String createdBy;
    /** Set on keys that are managed from outside the API node; null when not set. */
    public Boolean managed;

    public boolean isManagedKey() {
        // Null-safe: null and FALSE both give false, and only an explicit true counts as managed.
        return Boolean.TRUE.equals(managed);
    }
}
