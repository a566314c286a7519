/*
 * Gives the API node its home folder paths and its server config, which is loaded lazily from
 * config/server.json under the DKU_LAMBDA_HOME folder. getMandatoryConfig loads and caches the
 * config under the instance lock. Every getter and save method goes through it, so a failed load
 * turns into an IOException on each call until the file can be read. The save methods change the
 * cached object in place and then rewrite the whole file through saveConfig. They hold the same
 * lock, so two changes never interleave their writes. getFile resolves every path against the home
 * folder.
 */
package com.daltetra.lambda;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

/**
 * LambdaContext over $DKU_LAMBDA_HOME. The config is read from config/server.json once, then kept
 * in memory; every change is saved back to that file.
 */
public class StdLambdaContext implements LambdaContext {
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.context");

    /**
     * Resolved once, when the object is built; if DKU_LAMBDA_HOME is unset, getenv returns null
     * and the File constructor throws NullPointerException.
     */
    private final File home = new File(System.getenv("DKU_LAMBDA_HOME"));
    private LambdaServerConfig config;

    private File getConfigFile() {
        return getFile("config", "server.json");
    }

    @Override
    public void checkMayRun() throws Exception {
        getMandatoryConfig();
    }

    @Override
    public synchronized LambdaServerConfig getMandatoryConfig() throws IOException {
        // config is only assigned after a good read, so after any failure it stays null and the
        // next call tries the file again.
        if (config == null) {
            File file = getConfigFile();
            if (!file.isFile()) {
                throw new IOException("Missing server config file: " + file.getAbsolutePath());
            }
            LambdaServerConfig read;
            try {
                read = JSON.parseFile(file, LambdaServerConfig.class);
            } catch (RuntimeException e) {
                throw new IOException("Unreadable server config file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            }
            // A file whose content parses to null is refused here; caching null would make the
            // next call read the file again.
            if (read == null) {
                throw new IOException("Empty server config file: " + file.getAbsolutePath());
            }
            config = read;
        }
        return config;
    }

    @Override
    public LambdaServerConfig getConfigOrNull() {
        try {
            // Same load as getMandatoryConfig, but any failure becomes a logged warning and a null
            // result, so callers must check for null.
            return getMandatoryConfig();
        } catch (IOException e) {
            logger.warn("Can't read the server config: " + e.getMessage());
            return null;
        }
    }

    /** Saves the config held in memory, through a temporary file so that a failed write leaves the old one. */
    public synchronized void saveConfig() throws IOException {
        File file = getConfigFile();
        // The temporary file sits beside the target, for example config/server.json.tmp, and
        // renameTo then replaces the target in one step.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        JSON.prettyToFile(getMandatoryConfig(), tmp);
        // renameTo reports failure by returning false rather than throwing, and the .tmp file is
        // left in place in that case.
        if (!tmp.renameTo(file)) {
            throw new IOException("Can't write the server config file: " + file.getAbsolutePath());
        }
    }

    @Override
    public LambdaServerConfig.AuditLog getAuditConfig() throws IOException {
        return getMandatoryConfig().auditLog;
    }

    @Override
    public synchronized void saveAuditConfig(LambdaServerConfig.AuditLog auditLog) throws IOException {
        getMandatoryConfig().auditLog = auditLog;
        saveConfig();
    }

    @Override
    public synchronized boolean saveActivityMonitoringConfig(ActivityMonitoringSettings settings) throws IOException {
        // The returned flag tells the caller whether scheduling must change: Push to Push gives
        // false, and a non-Push mode to Push gives true.
        LambdaServerConfig lsc = getMandatoryConfig();
        // Only Push mode schedules sending, so only a switch into or out of it changes scheduling.
        boolean schedulingChanges = (lsc.activityMonitoringSettings instanceof ActivityMonitoringSettings.Push)
                != (settings instanceof ActivityMonitoringSettings.Push);
        // The new settings are set in memory before the save, so if saveConfig throws, memory and
        // file disagree until the next save.
        lsc.activityMonitoringSettings = settings;
        saveConfig();
        return schedulingChanges;
    }

    @Override
    public LambdaServerConfig getAuthConfig() throws IOException {
        return getMandatoryConfig();
    }

    @Override
    public AutoDelete getTempFolder(String name) throws IOException {
        // The folder is tmp/<name> under home, and it is created before it is returned so callers
        // can write into it at once.
        AutoDelete folder = new AutoDelete(getFile("tmp", name));
        DKUFileUtils.mkdirs(folder);
        return folder;
    }

    @Override
    public File getFile(String... chunks) {
        // For example, chunks "config", "server.json" give <home>/config/server.json; the chunks
        // are not checked, so ".." can lead outside home.
        return Paths.get(home.getAbsolutePath(), chunks).toFile();
    }
}
