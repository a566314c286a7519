/*
 * Builds random secrets of a requested length from 62 letters and digits.
 */
package com.daltetra.dip.util;

import java.security.SecureRandom;

/** Random secrets made of letters and digits. */
public class SecretKeyGenerator {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly with SecureRandom; a length of 0 gives an empty
            // string.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
