/*
 * Computes SHA-256 hex digests and compares a plain value against a stored digest.
 */
package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 hashes, written as lowercase hex. */
public class HashUtils {
    public static String sha256(String plain) {
        try {
            // UTF-8 bytes in, 64 lowercase hex characters out.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verifySha256(String plain, String hash) {
        // The stored hash is trimmed and lowercased first, so an uppercase or padded hex string
        // still matches; a different length compares unequal.
        return MessageDigest.isEqual(sha256(plain).getBytes(StandardCharsets.UTF_8),
                hash.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
