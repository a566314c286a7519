/*
 * Checked base of the security errors, so callers must catch or declare it.
 */
package com.daltetra.dip.exceptions;

/** A call that security forbids. */
public class DKUSecurityException extends Exception {
    private static final long serialVersionUID = 1L;

    public DKUSecurityException(String message) {
        super(message);
    }
}
