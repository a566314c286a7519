/*
 * Checks a client's API key against a configured one and makes random ids and secrets for
 * in-memory keys.
 */
package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * API key checks. When hashed API keys are on, the configured keys are SHA-256 hashes (HashUtils)
 * of the keys that clients send.
 */
public class ApiKeyUtils {
    /**
     * Volatile, so a switch made by one thread is seen by later checks on other threads.
     */
    private static volatile boolean useHashedApiKeys;

    public static void setUseHashedApiKeys(boolean useHashedApiKeys) {
        ApiKeyUtils.useHashedApiKeys = useHashedApiKeys;
    }

    public static boolean compareKeySecret(String requestKey, String configuredKey) {
        if (requestKey == null || configuredKey == null) {
            return false;
        }
        if (useHashedApiKeys) {
            return HashUtils.verifySha256(requestKey, configuredKey);
        }
        // MessageDigest.isEqual compares the UTF-8 bytes without returning at the first
        // difference.
        return MessageDigest.isEqual(requestKey.getBytes(StandardCharsets.UTF_8), configuredKey.getBytes(StandardCharsets.UTF_8));
    }

    public static String generateInMemoryApiKeyId() {
        // The id is "im-" followed by 16 letters or digits, 19 characters in all.
        return "im-" + SecretKeyGenerator.generate(16);
    }

    public static String generateInMemoryApiKeySecret() {
        return "dkuaps-im-" + SecretKeyGenerator.generate(32);
    }
}
