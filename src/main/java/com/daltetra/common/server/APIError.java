/*
 * Extends the serialized error with an optional code. A stack trace is included only when both the
 * caller asks for it and the process flag allows it.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;

/**
 * JSON body of an error reply. The stack trace is left out when the server hides stack traces
 * in error replies (DKUApp.setSecurityFlags).
 */
public class APIError extends SerializedError {
    public String code;

    public APIError(Throwable t, boolean withStackTrace) {
        super(t, withStackTrace && !DKUApp.isHideStackTraces());
    }

    /**
     * Returns this, so a reply can be built in one expression, such as new APIError(t,
     * true).withCode("X"). Without this call, code stays null.
     */
    public APIError withCode(String code) {
        this.code = code;
        return this;
    }
}
