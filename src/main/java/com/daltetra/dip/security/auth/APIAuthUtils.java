/*
 * Pulls the API key out of the Authorization header. It throws NotAuthenticatedException when the
 * header is missing, does not use the Basic scheme, or is not valid base64.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** API keys come as HTTP Basic auth: the key is the user name, the password is empty. */
public class APIAuthUtils {
    public static String extractApiKey(HttpServletRequest request) throws NotAuthenticatedException {
        String header = request.getHeader("Authorization");
        // The scheme prefix is compared case-insensitively, so "basic " is accepted as well.
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw new NotAuthenticatedException("No API key: send it as the user name of HTTP Basic auth");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new NotAuthenticatedException("Malformed HTTP Basic auth header");
        }
        int colon = decoded.indexOf(':');
        // Everything before the first colon is the key; with no colon, the whole decoded text is
        // the key. For example, "abc:" gives the key "abc".
        return colon < 0 ? decoded : decoded.substring(0, colon);
    }
}
