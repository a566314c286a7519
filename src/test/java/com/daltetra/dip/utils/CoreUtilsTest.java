/*
 * Checks two shared helpers. The first is API key comparison, which a static flag switches between
 * plain and hashed modes. The second is confining file paths and zip entries to a base folder.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.HashUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class CoreUtilsTest {
    @Test
    void apiKeysCompareAsHashesOnlyInHashedMode() {
        String hash = HashUtils.sha256("secret");
        // The hashed-mode flag is static and global, so the finally block puts it back to plain
        // mode for the tests that run later.
        try {
            ApiKeyUtils.setUseHashedApiKeys(false);
            assertTrue(ApiKeyUtils.compareKeySecret("secret", "secret"));
            // In plain mode the stored value must equal the given secret, so a stored hash does
            // not match.
            assertFalse(ApiKeyUtils.compareKeySecret("secret", hash));
            ApiKeyUtils.setUseHashedApiKeys(true);
            assertTrue(ApiKeyUtils.compareKeySecret("secret", hash));
            // The hash of the given secret is compared without regard to the letter case of the
            // stored hex.
            assertTrue(ApiKeyUtils.compareKeySecret("secret", hash.toUpperCase()));
            // In hashed mode the stored value is treated as a hash, so a plain stored secret no
            // longer matches.
            assertFalse(ApiKeyUtils.compareKeySecret("secret", "secret"));
            assertFalse(ApiKeyUtils.compareKeySecret("other", hash));
        } finally {
            ApiKeyUtils.setUseHashedApiKeys(false);
        }
    }

    @Test
    void pathsStayWithinTheirBase() throws Exception {
        File base = Files.createTempDirectory("cu").toFile();
        assertEquals(new File(base, "a/b").getAbsolutePath(), DKUFileUtils.getWithin(base, "a", "b").getAbsolutePath());
        // "a/../../x" resolves one level above base, so it is rejected.
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.getWithin(base, "a", "../../x"));
        // An absolute path is rejected even when it is given as a single part.
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.getWithin(base, "/etc"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            // The entry name points into base's parent folder.
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
        }
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.unzipInputStream(base, new ByteArrayInputStream(zip.toByteArray())));
        // The rejection must come before anything is written, so no file appears outside base.
        assertFalse(new File(base.getParentFile(), "evil.txt").exists());
    }
}
