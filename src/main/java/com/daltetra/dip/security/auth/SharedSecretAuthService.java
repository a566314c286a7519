/*
 * Compares the X-DKU-IPythonSharedSecret header with the secret from SharedSecretUtils and throws
 * DKUSecurityException when the header is absent or does not match.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.SharedSecretUtils;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/** Admits only calls that carry the shared secret (see SharedSecretUtils). */
public class SharedSecretAuthService {
    public void failIfNoSharedSecret(HttpServletRequest req) throws DKUSecurityException {
        String received = req.getHeader("X-DKU-IPythonSharedSecret");
        // Whitespace around the received value is ignored. getSharedSecret(false) never creates a
        // secret, so with none on disk it throws and every call is refused.
        if (received == null || !StringUtils.equals(received.trim(), SharedSecretUtils.getSharedSecret(false))) {
            throw new DKUSecurityException("You are not allowed to call this API");
        }
    }
}
