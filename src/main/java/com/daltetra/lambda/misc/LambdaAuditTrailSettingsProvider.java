/*
 * Applies the server config's audit trail settings to AuditTrailService once, in the constructor,
 * so later config changes don't reach the audit trail through this class.
 */
package com.daltetra.lambda.misc;

import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

/** Hands the audit settings of server.json to the audit trail when the server starts. */
public class LambdaAuditTrailSettingsProvider {
    public LambdaAuditTrailSettingsProvider(AuditTrailService auditTrailService, LambdaContext lambdaContext) {
        // A missing config fails the start later (checkMayRun); until then the defaults stay.
        LambdaServerConfig config = lambdaContext.getConfigOrNull();
        // auditLog starts as a default object, yet a parsed config can still hold an explicit null
        // there.
        if (config != null && config.auditLog != null) {
            auditTrailService.reconfigure(config.auditLog.settings);
        }
    }
}
