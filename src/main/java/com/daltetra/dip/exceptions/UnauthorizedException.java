/*
 * A DKUSecurityException that also implements ICodedException by returning the code given to its
 * constructor.
 */
package com.daltetra.dip.exceptions;

/** A call whose credentials are not accepted. */
public class UnauthorizedException extends DKUSecurityException implements ICodedException {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as given, null included, and returned unchanged by getCode.
     */
    private final String errorCode;

    public UnauthorizedException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String getCode() {
        return errorCode;
    }
}
