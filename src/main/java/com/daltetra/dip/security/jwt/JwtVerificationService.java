/*
 * Verifies a token with a new processor built for each call, around a JWK source cached per JWKS
 * URL. The key selector accepts RSA and EC signature algorithms. The claims verifier checks the
 * audience, checks the issuer exactly when one is given, and requires an exp claim. The claims are
 * returned on success, and any failure throws.
 */
package com.daltetra.dip.security.jwt;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verifies signed JWTs against the JWK set that an identity provider publishes: signature,
 * expiry (required), and the issuer and audience when they are given.
 */
public class JwtVerificationService {
    /**
     * With only the RSA and EC families, a token signed with another algorithm, such as an HMAC
     * one, finds no key and is rejected.
     */
    private static final Set<JWSAlgorithm> ALGORITHMS = new HashSet<>();
    static {
        ALGORITHMS.addAll(JWSAlgorithm.Family.RSA);
        ALGORITHMS.addAll(JWSAlgorithm.Family.EC);
    }

    /** One source per JWKS URL, which caches the keys it fetched. */
    private final Map<String, JWKSource<SecurityContext>> sources = new ConcurrentHashMap<>();

    public JWTClaimsSet verify(String token, String jwksUrl, String issuer, String audience) throws Exception {
        // A bad URL makes computeIfAbsent throw IllegalArgumentException and caches nothing, so
        // the next call for that URL tries again.
        JWKSource<SecurityContext> source = sources.computeIfAbsent(jwksUrl, url -> {
            try {
                // retrying(false) turns off the builder's retry of a failed key fetch.
                return JWKSourceBuilder.create(new URL(url)).retrying(false).build();
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad JWKS URL " + url, e);
            }
        });
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(ALGORITHMS, source));
        // A null issuer means no issuer check. Likewise, a null audience handed to the verifier
        // means no audience check.
        JWTClaimsSet exactMatch = issuer == null ? null : new JWTClaimsSet.Builder().issuer(issuer).build();
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(audience, exactMatch, Set.of("exp")));
        // No security context is needed by these sources, so null is passed.
        return processor.process(token, null);
    }
}
