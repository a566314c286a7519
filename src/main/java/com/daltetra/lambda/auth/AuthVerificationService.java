/*
 * Authenticates queries to a deployed service according to that service's configured method.
 * checkAuth first records the method and service id in the audit context. It then lets a request
 * through if its key hashes to the deployer key hash; otherwise it builds the AuthMethod for the
 * configuration (public, OAuth2 or query API keys) and calls validate. getApiKeyForInternalCalls
 * uses the same selection, so internal calls see the key the request was checked against.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthVerificationService {
    public static final String AUDIT_LOG_REF_SECURITY_ACCESS = "securityAccess";
    public static final String AUDIT_LOG_REF_SERVICE_ID = "service";
    private static final String AUDIT_LOG_IS_QUERIED_THROUGH_DEPLOYER = "isQueriedThroughDeployer";

    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    @Autowired
    JwtVerificationService jwtVerificationService;

    public void checkAuth(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req)
            throws NotAuthenticatedException, UnauthorizedException {
        // Recorded before any check so the audit entry names the method and service even when
        // authentication fails.
        AuditContextBase.addCustom(AUDIT_LOG_REF_SECURITY_ACCESS, serviceConfig.getAuthMethod().name());
        AuditContextBase.addCustom(AUDIT_LOG_REF_SERVICE_ID, serviceId);

        // A deployer-issued key skips the service's own method entirely, whether the service is
        // public, OAuth2 or key-based.
        if (isQueriedThroughDeployer(req, serviceConfig.deployerKeyHash)) {
            logger.debug(() -> "Query submitted using the query-through-deployer API key");
            AuditContextBase.addCustom(AUDIT_LOG_IS_QUERIED_THROUGH_DEPLOYER, "true");
        } else {
            getAuthMethod(serviceId, serviceConfig).validate(req);
        }
    }

    private AuthMethod<QueryAPIKey> getAuthMethod(String serviceId, LambdaServiceConfig serviceConfig) {
        AuthMethod<QueryAPIKey> method;
        // A fresh method object is built on every call; any value other than PUBLIC or OAUTH2
        // falls back to checking the query API keys from the service's auth realm.
        switch (serviceConfig.getAuthMethod()) {
            case PUBLIC:
                method = new PublicAuthMethod();
                break;

            case OAUTH2:
                method = new OAuth2AuthMethod(jwtVerificationService, serviceId, serviceConfig.oauth2Config);
                break;

            default:
                method = new ApiKeyAuthMethod<>(apiKeyValidationFunction(serviceConfig.authRealm.queryKeys));
                break;
        }

        return method;
    }

    private Function<String, Optional<QueryAPIKey>> apiKeyValidationFunction(List<QueryAPIKey> realmQueryKeys) {
        return apiKey -> realmQueryKeys.stream()
                .filter(queryKey -> {
                    // Stored keys may be encrypted, so each one is decrypted before the plain
                    // comparison with the submitted key.
                    String decryptedKey = passwordEncryptionService.decryptIfEncrypted(queryKey.key);
                    return decryptedKey.equals(apiKey);
                }).findAny();
    }


    public QueryAPIKey getApiKeyForInternalCalls(String serviceId, LambdaServiceConfig serviceConfig, HttpServletRequest req) {
        return getAuthMethod(serviceId, serviceConfig).getApiKeyForInternalCalls(req);
    }

    /**
     * Returns false instead of throwing when the hash is null, the key is blank or cannot be
     * extracted, or any other exception occurs during verification; that last case is logged at
     * trace level.
     */
    public boolean isQueriedThroughDeployer(HttpServletRequest request, @Nullable String deployerKeyHash) {
        if (deployerKeyHash == null) {
            return false;
        }

        try {
            String reqApiKey = APIAuthUtils.extractApiKey(request);
            if (StringUtils.isBlank(reqApiKey)) {
                return false;
            }

            return HashUtils.verifySha256(reqApiKey, deployerKeyHash);
        } catch (NotAuthenticatedException ignored) {
            return false;
        } catch (Exception e) {
            logger.trace(() -> "Could not verify if the query was made from the deployer : " + e.getMessage(), e);
            return false;
        }
    }
}
