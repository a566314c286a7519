/*
 * Authenticates a request by its API key: APIAuthUtils pulls the key from the request, and a
 * lookup function returns the matching key record or nothing. The caller either supplies the
 * lookup or has it built from a fixed list, so validate and getApiKeyForInternalCalls always share
 * one matching rule. The outcome of each check is written to the audit context.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.common.audit.AuthError;
import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.Validate;

public class ApiKeyAuthMethod<T extends APIKeyBase> implements AuthMethod<T> {
    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");
    public static final String AUDIT_LOG_REF_FAILED_API_KEY = "failedAPIKey";
    public static final String AUDIT_LOG_REF_API_KEY_ID = "apiKeyId";

    /**
     * Maps the raw key from the request to its stored record; an empty Optional means the key is
     * unknown.
     */
    private final Function<String, Optional<T>> apiKeySupplier;

    public ApiKeyAuthMethod(Function<String, Optional<T>> apiKeySupplier) {
        this.apiKeySupplier = apiKeySupplier;
    }

    public ApiKeyAuthMethod(List<T> apiKeys) {
        // Matches on exact equality of the stored key field; if several entries are equal, any one
        // of them may be returned.
        this(apiKey -> apiKeys.stream().filter(key -> key.key.equals(apiKey)).findAny());
        Validate.notNull(apiKeys, "Bad config (null realm)");
    }

    @Override
    public void validate(HttpServletRequest request) throws UnauthorizedException, NotAuthenticatedException {
        logger.trace("API apiKey configured, verifying the api apiKey");

        String reqApiKey = APIAuthUtils.extractApiKey(request);
        T apiKey = apiKeySupplier.apply(reqApiKey).orElseThrow(() -> {
            // The submitted key itself is written to the audit context before failing, so rejected
            // attempts can be traced.
            AuditContextBase.addCustom(AUDIT_LOG_REF_FAILED_API_KEY, reqApiKey);
            return new UnauthorizedException("Unknown API apiKey", AuthError.UNKNOWN_API_KEY.name());
        });

        AuditContextBase.addCustom(AUDIT_LOG_REF_API_KEY_ID, apiKey.id);
        AuditContextBase.addCustom("apiKeyLabel", apiKey.label);
        // The managed-key flag is added only when true, so its absence from the audit entry means
        // the key is not managed.
        if (apiKey.isManagedKey()) {
            AuditContextBase.addCustom("authIsManagedKey", "true");
        }

    }

    @Override
    public T getApiKeyForInternalCalls(HttpServletRequest request) {
        try {
            // Returns null rather than throwing when no key matches; errors from extraction or
            // lookup are rethrown through ErrorContext.iae.
            return apiKeySupplier.apply(APIAuthUtils.extractApiKey(request)).orElse(null);
        } catch (Exception e) {
            throw ErrorContext.iae("Could not fetch API key from request", e);
        }
    }
}
