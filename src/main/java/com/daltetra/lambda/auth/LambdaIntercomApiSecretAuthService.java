/*
 * Protects internal endpoints with a random secret generated once per service instance.
 * getInternalApiSecret hands the secret to the internal client, which must send it back in the
 * X-DKU-PythonIntercomApiSecret header.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.util.SecretKeyGenerator;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LambdaIntercomApiSecretAuthService {
    private static final String AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL = "unauthorizedInternalCall";

    final static String HEADER_KEY = "X-DKU-PythonIntercomApiSecret";
    private final String SECRET;

    public LambdaIntercomApiSecretAuthService() {
        // The secret is held only in memory, so each new instance generates a different one.
        this.SECRET = SecretKeyGenerator.generate(64);
    }

    public String getInternalApiSecret() {
        return SECRET;
    }

    public void failIfNoInternalApiSecret(HttpServletRequest req) throws SecurityException {
        String ss = req.getHeader(HEADER_KEY);
        // A missing header fails; the header is trimmed before comparing, and the audit flag is
        // recorded on both paths.
        if (ss != null && StringUtils.equals(ss.trim(), SECRET)) {
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL, "false");
        } else {
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_INTERNAL_CALL, "true");
            throw new SecurityException("You are not allowed to call this API");
        }
    }

}
