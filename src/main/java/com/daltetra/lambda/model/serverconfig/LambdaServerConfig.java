/*
 * Holds the node-wide settings read from server.json: admin keys, audit logging, activity
 * monitoring, Graphite export and code env options. Nested settings objects start filled with
 * defaults, so a file that omits them still gives usable values.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.audit.AuditTrailService;

import java.util.ArrayList;
import java.util.List;

/** The server's own settings: $DKU_LAMBDA_HOME/config/server.json. */
public class LambdaServerConfig {
    /** The admin API keys (the auth config that LambdaContext.getAuthConfig() returns). */
    public List<AdminAPIKey> keys = new ArrayList<>();
    public boolean hashApiKeys;
    public boolean hideStackTracesAndLogTails;
    public boolean isRequestMetadataEnabled;
    public AuditLog auditLog = new AuditLog();
    /**
     * Declared as the base type, yet the class-level adapter turns {"mode": "PUSH"} into a Push
     * here, which SendActivityTask checks for.
     */
    public ActivityMonitoringSettings activityMonitoringSettings = new ActivityMonitoringSettings();
    public String graphiteCarbonServerURL;
    public String graphiteCarbonPrefix;
    /**
     * Defaults to 1 minute when the file omits it.
     */
    public int graphiteCarbonIntervalMinutes = 1;
    public DevLambdaServerSettings devLambdaServerSettings;
    public APINodeCodeEnvsSettings codeEnvsSettings;

    public static class AuditLog {
        /** When false, predict calls skip access logging and audit (applied at start). */
        public boolean logQueryCalls = true;
        public AuditTrailService.Settings settings = new AuditTrailService.Settings();
    }

    public static class DevLambdaServerSettings {
        public String unixUser;
        public ApplicationConfigurator.DSSNodeType hostNodeType;
        public String projectKey;
    }

    public static class APINodeCodeEnvsSettings {
        public boolean preventOverrideFromImportedEnvs;
    }
}
