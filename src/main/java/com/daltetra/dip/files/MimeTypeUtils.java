/*
 * Wraps the JDK's content-type guess, which works from a file name.
 */
package com.daltetra.dip.files;

import java.net.URLConnection;

/** MIME types of file extensions. */
public class MimeTypeUtils {
    public static class MimeType {
        public String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    /** application/octet-stream when the extension is unknown. */
    public static MimeType fromExtension(String ext) {
        // A dummy base name makes the extension the only input, so "png" is looked up as "f.png".
        // The extension is expected without a leading dot.
        String type = URLConnection.guessContentTypeFromName("f." + ext);
        return new MimeType(type != null ? type : "application/octet-stream");
    }
}
