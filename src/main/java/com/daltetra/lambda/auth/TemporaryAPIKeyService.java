/*
 * Issues short-lived API keys and authenticates requests against them. getApiKeyForInternalCalls
 * draws a fresh random key string and asks the cache for it, so the cache loader builds and stores
 * a new QueryAPIKey for that string. validate and getCurrentAPIKey go through an ApiKeyAuthMethod
 * whose lookup only reads the cache with getIfPresent and never loads. A key therefore validates
 * only after it has been issued here, and stops validating once it has gone five minutes without
 * being accessed.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class TemporaryAPIKeyService implements AuthMethod<QueryAPIKey> {
    private final LoadingCache<String, QueryAPIKey> cache;
    private final ApiKeyAuthMethod<QueryAPIKey> apiKeyAuthMethod;

    public TemporaryAPIKeyService() {
        // Runs only on a cache miss, which here means getUnchecked with a newly generated key; the
        // requested string becomes the key value and a separate random id is drawn.
        CacheLoader<String, QueryAPIKey> loader = new CacheLoader<String, QueryAPIKey>() {
            @Override
            public QueryAPIKey load(final String key) {
                QueryAPIKey apiKey = new QueryAPIKey();
                apiKey.id = SecretKeyGenerator.generate(16);
                apiKey.key = key;
                apiKey.createdOn = new Date().getTime();
                apiKey.description = "Temporary key";
                apiKey.label = "TempKey";
                apiKey.createdBy = "API_NODE";
                return apiKey;
            }
        };
        // Each read resets the five-minute expiry, so a key in steady use does not lapse.
        this.cache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES).build(loader);
        this.apiKeyAuthMethod = new ApiKeyAuthMethod<>(apiKey -> Optional.ofNullable(this.cache.getIfPresent(apiKey)));
    }

    @Override
    public void validate(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        apiKeyAuthMethod.validate(request);
    }

    /**
     * Any exception thrown by the delegate lookup, whatever its cause, yields null instead of
     * propagating.
     */
    public QueryAPIKey getCurrentAPIKey(HttpServletRequest req) {
        try {
            return this.apiKeyAuthMethod.getApiKeyForInternalCalls(req);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public QueryAPIKey getApiKeyForInternalCalls(HttpServletRequest req) {
        return this.cache.getUnchecked(SecretKeyGenerator.generate(32));
    }
}
