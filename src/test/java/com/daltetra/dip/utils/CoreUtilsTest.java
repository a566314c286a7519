package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.audit.AuthError;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.HashUtils;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CoreUtilsTest {
    @Test
    void apiKeysCompareAsHashesOnlyInHashedMode() {
        String hash = HashUtils.sha256("secret");
        try {
            ApiKeyUtils.setUseHashedApiKeys(false);
            assertTrue(ApiKeyUtils.compareKeySecret("secret", "secret"));
            assertFalse(ApiKeyUtils.compareKeySecret("secret", hash));
            ApiKeyUtils.setUseHashedApiKeys(true);
            assertTrue(ApiKeyUtils.compareKeySecret("secret", hash));
            assertTrue(ApiKeyUtils.compareKeySecret("secret", hash.toUpperCase()));
            assertFalse(ApiKeyUtils.compareKeySecret("secret", "secret"));
            assertFalse(ApiKeyUtils.compareKeySecret("other", hash));
        } finally {
            ApiKeyUtils.setUseHashedApiKeys(false);
        }
    }

    @Test
    void apiErrorHidesStackTraceWhenFlagged() {
        UnauthorizedException e = new UnauthorizedException("nope", AuthError.UNKNOWN_API_KEY.name());
        try {
            assertNotNull(new APIError(e, true).stackTrace);
            DKUApp.setSecurityFlags(false, true, true, false, false);
            JsonObject o = JSON.toJsonObject(new APIError(e, true).withCode(e.getCode()));
            assertFalse(o.has("stackTrace"));
            assertEquals("UNKNOWN_API_KEY", o.get("code").getAsString());
            assertEquals(UnauthorizedException.class.getName(), o.get("errorType").getAsString());
        } finally {
            DKUApp.setSecurityFlags(false, false, false, false, false);
        }
    }

    @Test
    void jsonWritesOrgJsonAsItsContentAndParsesNullToNull() {
        assertEquals("{}", JSON.json(new JSONObject()));
        assertNull(JSON.parse(JsonNull.INSTANCE, JsonObject.class));
    }

    @Test
    void pathsStayWithinTheirBase() throws Exception {
        File base = Files.createTempDirectory("cu").toFile();
        assertEquals(new File(base, "a/b").getAbsolutePath(), DKUFileUtils.getWithin(base, "a", "b").getAbsolutePath());
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.getWithin(base, "a", "../../x"));
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.getWithin(base, "/etc"));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(zip)) {
            zos.putNextEntry(new ZipEntry("../evil.txt"));
            zos.write(1);
        }
        assertThrows(IllegalArgumentException.class, () -> DKUFileUtils.unzipInputStream(base, new ByteArrayInputStream(zip.toByteArray())));
        assertFalse(new File(base.getParentFile(), "evil.txt").exists());

        assertEquals(-1, DKUFileUtils.highestFileNumber(base, "v"));
        new File(base, "v2").mkdir();
        new File(base, "v10").mkdir();
        new File(base, "vx").mkdir();
        assertEquals(10, DKUFileUtils.highestFileNumber(base, "v"));
        DKUFileUtils.forceDelete(base);
        assertFalse(base.exists());
    }
}
