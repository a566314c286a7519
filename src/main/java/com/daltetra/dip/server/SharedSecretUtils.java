/*
 * Loads the shared secret from disk once, or generates and saves it, and caches it in a static
 * field for the life of the process. Later calls return the cached value without touching the
 * file.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * The secret shared with the local processes that may call internal APIs (header
 * X-DKU-IPythonSharedSecret). It is kept in $DIP_HOME/shared-secret.txt, readable by its owner only.
 */
public class SharedSecretUtils {
    private static String sharedSecret;

    /** With createIfMissing, a missing secret is generated and saved; otherwise it is an error. */
    public static synchronized String getSharedSecret(boolean createIfMissing) throws DKUSecurityException {
        // synchronized together with this null check means the file is read or created once, even
        // with concurrent first callers.
        if (sharedSecret == null) {
            File file = new File(ApplicationConfigurator.getBaseFolderF(), "shared-secret.txt");
            try {
                if (file.isFile()) {
                    // trim drops surrounding whitespace such as a trailing newline, matching the
                    // trim that SharedSecretAuthService applies to the header value.
                    sharedSecret = Files.readString(file.toPath(), StandardCharsets.UTF_8).trim();
                } else if (createIfMissing) {
                    String secret = SecretKeyGenerator.generate(64);
                    Files.writeString(file.toPath(), secret, StandardCharsets.UTF_8);
                    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
                    // The cache is set only after both the write and the permission change
                    // succeed, so a failure leaves sharedSecret null and the next call tries
                    // again.
                    sharedSecret = secret;
                } else {
                    // Nothing is cached here, so a later call with createIfMissing can still
                    // create the secret.
                    throw new DKUSecurityException("No shared secret");
                }
            } catch (IOException e) {
                throw new DKUSecurityException("Can't read or write the shared secret: " + e.getMessage());
            }
        }
        return sharedSecret;
    }
}
