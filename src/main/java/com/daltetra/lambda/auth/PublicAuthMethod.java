/*
 * Lets every request through to a public service. Internal calls made for such a request get a key
 * from the static TemporaryAPIKeyService, which OAuth2AuthMethod shares.
 */
package com.daltetra.lambda.auth;

import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;

/** A service open to every caller. Internal calls get a temporary key. */
public class PublicAuthMethod implements AuthMethod<QueryAPIKey> {
    /** The one source of the temporary keys of PUBLIC and OAUTH2 calls. */
    static final TemporaryAPIKeyService TEMPORARY_KEYS = new TemporaryAPIKeyService();

    /**
     * Empty on purpose: there is nothing to check for a public service.
     */
    @Override
    public void validate(HttpServletRequest request) {
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest request) {
        return TEMPORARY_KEYS.getApiKeyForInternalCalls(request);
    }
}
