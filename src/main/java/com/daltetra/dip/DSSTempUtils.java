/*
 * Creates a named folder under the base folder's tmp and wraps it for deletion, meant for
 * try-with-resources.
 */
package com.daltetra.dip;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

/** Temporary folders under $DIP_HOME/tmp, deleted when closed. */
public class DSSTempUtils {
    public static AutoDelete getTempFolder(String prefix, String randomSuffix) throws IOException {
        // Example: prefix "import" with suffix "x1" gives $DIP_HOME/tmp/import-x1.
        File folder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "tmp", prefix + "-" + randomSuffix);
        DKUFileUtils.mkdirs(folder);
        return new AutoDelete(folder);
    }
}
