/*
 * Describes how a generation's service authenticates callers (public, with the API keys of its
 * realm, or with OAuth2 bearer JWTs) and lists its endpoints, each still in the base endpoint
 * form.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

/** A generation's service config: service.json at the root of the generation archive. */
public class LambdaServiceConfig {
    /**
     * May be null; read it through getAuthMethod, which falls back to API keys.
     */
    public ServiceAuthMethod authMethod;
    public AuthRealm authRealm = new AuthRealm();
    public OAuth2Config oauth2Config;
    /** SHA-256 (hex) of the key that the deployer queries the service with; null for none. */
    public String deployerKeyHash;
    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();

    public enum ServiceAuthMethod {
        PUBLIC,
        API_KEYS,
        OAUTH2
    }

    public static class AuthRealm {
        /**
         * Starts empty, so an API_KEYS service whose config lists no keys has an empty realm.
         */
        public List<QueryAPIKey> queryKeys = new ArrayList<>();
    }

    /** The identity provider whose signed JWTs the service accepts as bearer tokens. */
    public static class OAuth2Config {
        /** URL of the provider's JWK set. */
        public String jwksUrl;
        /** Required "iss" claim; not checked when null. */
        public String issuer;
        /** Required "aud" value; not checked when null. */
        public String audience;
    }

    /** API keys unless the config says otherwise. */
    public ServiceAuthMethod getAuthMethod() {
        return authMethod == null ? ServiceAuthMethod.API_KEYS : authMethod;
    }
}
