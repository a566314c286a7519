/*
 * Declares a single constant, so it is the only code this enum offers.
 */
package com.daltetra.common.audit;

/** Error codes of authentication failures. */
public enum AuthError {
    UNKNOWN_API_KEY
}
