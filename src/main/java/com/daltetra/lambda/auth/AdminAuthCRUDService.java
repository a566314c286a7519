/*
 * Reads and changes the admin API key list kept in the cached server config of StdLambdaContext.
 * Callers get copies made through a JSON round trip, and each change builds a new list, puts it in
 * place of lsc.keys and then calls saveConfig. create and delete are synchronized on this service,
 * so they never overlap with each other. Reads do not take that lock and see either the old list
 * or the new one.
 */
package com.daltetra.lambda.auth;

import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.HashUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.StdLambdaContext;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The admin API keys of server.json. Changes replace the key list, so that readers holding the
 * old list are not disturbed, and are saved at once.
 */
public class AdminAuthCRUDService {
    @Autowired
    private StdLambdaContext lambdaContext;

    /** Copies, so that what the caller changes does not reach the stored keys. */
    public List<AdminAPIKey> listKeys() throws IOException {
        // Each key is turned into a JSON object and parsed back, which gives a new AdminAPIKey for
        // every stored key.
        return lambdaContext.getMandatoryConfig().keys.stream()
                .map(k -> JSON.parse(JSON.toJsonObject(k), AdminAPIKey.class))
                .collect(Collectors.toList());
    }

    /**
     * The key secret is generated when the proto has none. With hashApiKeys on, only its hash is
     * stored; the returned key carries the secret itself, so the caller sees it once.
     */
    public synchronized AdminAPIKey createAdminKey(AdminAPIKey proto) throws IOException {
        LambdaServerConfig lsc = lambdaContext.getMandatoryConfig();
        // A non-null proto is filled in place and returned, so the caller's object gets the
        // generated id, secret and createdOn.
        AdminAPIKey created = proto == null ? new AdminAPIKey() : proto;
        if (StringUtils.isBlank(created.id)) {
            // Only blank ids and secrets are generated; a proto with its own id is stored as
            // given, even if that id is already in use.
            created.id = SecretKeyGenerator.generate(16);
        }
        if (StringUtils.isBlank(created.key)) {
            created.key = SecretKeyGenerator.generate(32);
        }
        created.createdOn = System.currentTimeMillis();
        // stored is a JSON copy, so hashing its key below leaves the plain secret on the returned
        // created object.
        AdminAPIKey stored = JSON.parse(JSON.toJsonObject(created), AdminAPIKey.class);
        if (lsc.hashApiKeys) {
            stored.key = HashUtils.sha256(created.key);
        }
        // A new list is built from lsc.keys; the old list object is not modified.
        List<AdminAPIKey> keys = new ArrayList<>(lsc.keys);
        keys.add(stored);
        lsc.keys = keys;
        lambdaContext.saveConfig();
        return created;
    }

    public void deleteAdminKeyByKey(String key) throws IOException {
        // Matching is left to ApiKeyUtils.compareKeySecret, which gets the given key and each
        // stored key.
        delete(k -> ApiKeyUtils.compareKeySecret(key, k.key), "key");
    }

    public void deleteAdminKeyById(String id) throws IOException {
        delete(k -> StringUtils.equals(id, k.id), "id");
    }

    private synchronized void delete(Predicate<AdminAPIKey> matches, String what) throws IOException {
        LambdaServerConfig lsc = lambdaContext.getMandatoryConfig();
        List<AdminAPIKey> keys = new ArrayList<>(lsc.keys);
        // removeIf drops every match, not just the first; with no match the config is not touched
        // and NoSuchElementException tells the caller.
        if (!keys.removeIf(matches)) {
            throw new NoSuchElementException("No admin key with this " + what);
        }
        lsc.keys = keys;
        lambdaContext.saveConfig();
    }
}
