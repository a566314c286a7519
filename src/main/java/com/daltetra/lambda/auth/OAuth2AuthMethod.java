/*
 * Checks requests to a service that uses OAuth2. validate requires an Authorization header that
 * starts with "Bearer ". It then checks that the service has a jwksUrl and gives the token to
 * JwtVerificationService along with the configured issuer and audience. A valid token records its
 * subject in the audit context. Internal calls made on behalf of the request use the temporary key
 * source shared with PublicAuthMethod.
 */
package com.daltetra.lambda.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.nimbusds.jwt.JWTClaimsSet;

import jakarta.servlet.http.HttpServletRequest;

/** A service whose callers bring a bearer JWT signed by the identity provider of its oauth2 config. */
public class OAuth2AuthMethod implements AuthMethod<QueryAPIKey> {
    private static final DKULogger logger = DKULogger.getLogger("dku.apinode.auth.service");

    private final JwtVerificationService jwtVerificationService;
    private final String serviceId;
    private final LambdaServiceConfig.OAuth2Config oauth2Config;

    public OAuth2AuthMethod(JwtVerificationService jwtVerificationService, String serviceId, LambdaServiceConfig.OAuth2Config oauth2Config) {
        this.jwtVerificationService = jwtVerificationService;
        this.serviceId = serviceId;
        this.oauth2Config = oauth2Config;
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        String header = request.getHeader("Authorization");
        // regionMatches with ignoreCase true compares the first 7 characters, so "bearer abc"
        // passes and a shorter header fails.
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new NotAuthenticatedException("Missing bearer token");
        }
        // The header is checked first, so a request with no token gets NotAuthenticated even when
        // the service has no OAuth2 config.
        if (oauth2Config == null || oauth2Config.jwksUrl == null) {
            throw new UnauthorizedException("Service " + serviceId + " has no OAuth2 settings", "OAUTH2_NOT_CONFIGURED");
        }
        try {
            // substring(7) removes "Bearer " and trim removes any extra spaces around the token.
            JWTClaimsSet claims = jwtVerificationService.verify(header.substring(7).trim(),
                    oauth2Config.jwksUrl, oauth2Config.issuer, oauth2Config.audience);
            // String.valueOf records the text "null" when the token has no subject claim.
            AuditContextBase.addCustom("authSubject", String.valueOf(claims.getSubject()));
        } catch (Exception e) {
            logger.info("Rejected token for service " + serviceId + ": " + e.getMessage());
            throw new UnauthorizedException("Invalid token: " + e.getMessage(), "INVALID_TOKEN");
        }
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest request) {
        return PublicAuthMethod.TEMPORARY_KEYS.getApiKeyForInternalCalls(request);
    }
}
