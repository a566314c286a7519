/*
 * getBaseFolderF configures lazily on its first use. The node type is always API.
 */
package com.daltetra.dip;

import java.io.File;

/**
 * Process-wide settings read from the environment: the base folder (DIP_HOME), the node type,
 * and whether this API node runs as a dev server (DKU_LAMBDA_DEV_SERVER set to "1" or "true").
 */
public class ApplicationConfigurator {
    public enum DSSNodeType {
        DESIGN,
        AUTOMATION,
        API
    }

    /**
     * Null until autoconfigure succeeds.
     */
    private static File baseFolder;

    public static void autoconfigure() {
        String dipHome = MockableSystem.getenv("DIP_HOME");
        if (dipHome == null) {
            // Throwing leaves baseFolder null, so a later getBaseFolderF call tries the variable
            // again.
            throw new IllegalArgumentException("Missing DIP_HOME environment variable");
        }
        baseFolder = new File(dipHome);
    }

    public static File getBaseFolderF() {
        if (baseFolder == null) {
            autoconfigure();
        }
        return baseFolder;
    }

    public static DSSNodeType getNodeType() {
        return DSSNodeType.API;
    }

    public static boolean isDevLambdaServer() {
        String v = MockableSystem.getenv("DKU_LAMBDA_DEV_SERVER");
        // Matches "1" or any case of "true": "TRUE" gives true, while "yes" or an unset variable
        // gives false.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }
}
