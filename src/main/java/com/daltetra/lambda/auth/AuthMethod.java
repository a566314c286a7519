package com.daltetra.lambda.auth;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Strategy for authenticating a request to a service; T is the key type handed back for internal
 * calls.
 */
public interface AuthMethod<T extends APIKeyBase> {
    /**
     * Returns normally when the request may proceed; throws otherwise.
     */
    void validate(HttpServletRequest request)
            throws NotAuthenticatedException, UnauthorizedException;

    /**
     * API Nodes rely on pre-authenticating requests to fail fast early in the cycle, but that also implies that we can't
     * rely on user credentials to fetch internal resources, as these credentials
     * are not available to the API node, only its "pseudo users".
     */
    T getApiKeyForInternalCalls(HttpServletRequest request);
}
