/*
 * Reads the variable on every call, so nothing is cached.
 */
package com.daltetra.dip;

import java.util.Arrays;

/** Feature flags, enabled by naming them in the comma-separated DKU_FEATURE_FLAGS variable. */
public class FeatureFlags {
    public static boolean isEnabled(String flag) {
        String flags = MockableSystem.getenv("DKU_FEATURE_FLAGS");
        // Each name is trimmed and matched exactly and case-sensitively: "a, b" enables "b" but
        // not "B". An unset variable enables nothing.
        return flags != null && Arrays.stream(flags.split(",")).map(String::trim).anyMatch(flag::equals);
    }
}
