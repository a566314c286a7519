/*
 * Gives access to the API node server's home folder and its config: reading it strictly or
 * leniently, saving the audit and activity monitoring sections, reading the admin keys and making
 * temporary folders. Callers that must not fail use getConfigOrNull; the others get an
 * IOException.
 */
package com.daltetra.lambda;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;

/** The server's home folder and its config (server.json). */
public interface LambdaContext {
    /** Fails when the server can't run: its config is missing or unreadable. */
    void checkMayRun() throws Exception;

    /**
     * Unlike getConfigOrNull, throws when the config can't be read.
     */
    LambdaServerConfig getMandatoryConfig() throws IOException;

    /** Null when the config is missing or unreadable. */
    LambdaServerConfig getConfigOrNull();

    LambdaServerConfig.AuditLog getAuditConfig() throws IOException;

    void saveAuditConfig(LambdaServerConfig.AuditLog auditLog) throws IOException;

    /** True only when the change affects activity scheduling. */
    boolean saveActivityMonitoringConfig(ActivityMonitoringSettings settings) throws IOException;

    /** The admin keys' config: its {@code keys} field. */
    LambdaServerConfig getAuthConfig() throws IOException, DKUSecurityException;

    /** A new folder under the home's tmp/, deleted when closed. */
    AutoDelete getTempFolder(String name) throws IOException;

    /**
     * A file under the home folder, given as successive path parts.
     */
    File getFile(String... chunks);
}
