package com.daltetra.dip.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 hashes, written as lowercase hex. */
public class HashUtils {
    public static String sha256(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean verifySha256(String plain, String hash) {
        if (plain == null || hash == null) {
            return false;
        }
        return MessageDigest.isEqual(sha256(plain).getBytes(StandardCharsets.UTF_8),
                hash.trim().toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
