/*
 * Wraps a path so that try-with-resources removes it, and anything under it, at the end of the
 * block.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

/** A file or folder that is deleted, with its content, when closed. */
public class AutoDelete extends File implements AutoCloseable {
    private static final long serialVersionUID = 1L;
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.autodelete");

    public AutoDelete(File file) {
        super(file.getPath());
    }

    @Override
    public void close() {
        // Failures, including a path that is already gone (FileNotFoundException), are logged and
        // not thrown, so close never breaks the enclosing block.
        try {
            DKUFileUtils.forceDelete(this);
        } catch (IOException e) {
            logger.warn("Failed to delete " + getAbsolutePath(), e);
        }
    }
}
