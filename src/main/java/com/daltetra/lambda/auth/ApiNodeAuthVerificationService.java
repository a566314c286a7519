/*
 * Guards the API node's admin endpoints. checkAdmin accepts a request when its API key matches one
 * of the configured admin keys or the single key generated in memory for the CLI when the service
 * is built. The matching rule is passed to ApiKeyAuthMethod, and the outcome is recorded as the
 * unauthorizedAdminCall audit flag. verifyDebugAccess is a separate gate that only compares a
 * header with the shared secret.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles the authorization of API nodes' management endpoints
 */
public class ApiNodeAuthVerificationService {
    public static final String AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL = "unauthorizedAdminCall";

    private final LambdaContext lambdaContext;

    /**
     * Created once per service instance and never stored in the configuration, so a new instance
     * gets a different key; getInMemoryAPIKey exposes it for the CLI client.
     */
    private final AdminAPIKey inMemoryKey;

    @Autowired
    public ApiNodeAuthVerificationService(LambdaContext lambdaContext) {
        this.lambdaContext = lambdaContext;
        inMemoryKey = createInMemoryApiKeyForCLI();
    }

    public void checkAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
        try {
            // Copies the configured keys on every call, so each check uses the configuration
            // current at that moment.
            List<AdminAPIKey> apiKeys = new ArrayList<>(lambdaContext.getAuthConfig().keys);
            new ApiKeyAuthMethod<>(apiKeyValidationFunction(apiKeys)).validate(req);
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "false");
        } catch (UnauthorizedException | NotAuthenticatedException e) {
            AuditContextBase.addCustom(AUDIT_LOG_REF_UNAUTHORIZED_ADMIN_CALL, "true");
            throw e;
        }
    }

    private Function<String, Optional<AdminAPIKey>> apiKeyValidationFunction(List<AdminAPIKey> apiKeys) {
        return reqApiKey -> {
            // In-memory keys are only matched against the key generated for the CLI
            if (reqApiKey.startsWith("dkuaps-im-")) {
                if (inMemoryKey.key.equals(reqApiKey)) {
                    return Optional.of(inMemoryKey);
                } else {
                    return Optional.empty();
                }
            } else {
                // Stored keys must pass isValidKey before their secret is compared, so a matching
                // secret on an invalid key still fails.
                return apiKeys.stream()
                        .filter(AdminAPIKey::isValidKey)
                        .filter(key -> ApiKeyUtils.compareKeySecret(reqApiKey, key.key)).findAny();
            }
        };
    }

    public AdminAPIKey getInMemoryAPIKey() {
        return inMemoryKey;
    }

    private AdminAPIKey createInMemoryApiKeyForCLI() {
        AdminAPIKey newKey = new AdminAPIKey();
        newKey.id = ApiKeyUtils.generateInMemoryApiKeyId();
        newKey.key = ApiKeyUtils.generateInMemoryApiKeySecret();
        newKey.createdOn = new Date().getTime();
        newKey.createdBy = "cli-apinode-admin";
        newKey.label = "Key generated for CLI API client";
        return newKey;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    public void verifyDebugAccess(HttpServletRequest req) throws DKUSecurityException {
        // A missing header is rejected; surrounding whitespace in the header is trimmed before the
        // comparison.
        String receivedSecret = req.getHeader("X-DKU-IPythonSharedSecret");
        String expectedSecret = SharedSecretUtils.getSharedSecret(false);
        if (receivedSecret != null && StringUtils.equals(receivedSecret.trim(), expectedSecret)) {
            logger.debug("Debug call allowed via shared secret");
        } else {
            throw new DKUSecurityException("You are not allowed to call this");
        }
    }

}
