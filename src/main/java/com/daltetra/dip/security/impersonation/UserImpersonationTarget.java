/*
 * An immutable pair of values; in this code only unixUser is read, and only for logging.
 */
package com.daltetra.dip.security.impersonation;

/** The unix user (and optional group) that processes run as when impersonation is on. */
public class UserImpersonationTarget {
    public final String unixUser;
    public final String unixGroup;

    public UserImpersonationTarget(String unixUser, String unixGroup) {
        this.unixUser = unixUser;
        this.unixGroup = unixGroup;
    }
}
