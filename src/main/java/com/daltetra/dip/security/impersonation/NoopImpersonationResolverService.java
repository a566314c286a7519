/*
 * Only logs the settings it is given and stores nothing.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.utils.DKULogger;

/** Takes the dev server's impersonation settings; nothing on an API node resolves users through it. */
public class NoopImpersonationResolverService {
    private static final DKULogger logger = DKULogger.getLogger("dku.impersonation");

    public void setSettings(boolean enabled, UserImpersonationTarget target) {
        // target is read only when enabled is true, so a null target is accepted with enabled
        // false but fails with enabled true.
        logger.info("Impersonation " + (enabled ? "requested, as unix user " + target.unixUser + ", not applied" : "disabled"));
    }
}
