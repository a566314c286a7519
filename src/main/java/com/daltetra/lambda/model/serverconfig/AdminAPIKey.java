/*
 * Adds to the shared key base a check that the key is not blank and a way to clear its managed
 * field.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.common.server.APIKeyBase;

import org.apache.commons.lang.StringUtils;

/** An API key of the admin API, stored in server.json. */
public class AdminAPIKey extends APIKeyBase {
    public boolean isValidKey() {
        return StringUtils.isNotBlank(key);
    }

    public void clearManagedKeyField() {
        managed = null;
    }
}
