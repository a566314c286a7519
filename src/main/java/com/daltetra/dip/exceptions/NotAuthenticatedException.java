/*
 * A DKUSecurityException without an error code; unlike UnauthorizedException, it does not
 * implement ICodedException.
 */
package com.daltetra.dip.exceptions;

/** A call that brings no credentials. */
public class NotAuthenticatedException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
