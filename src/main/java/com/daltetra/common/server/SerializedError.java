/*
 * Flattens an exception once, at construction, into four strings ready for JSON. The top exception
 * uses its full class name, and the chain uses simple names.
 */
package com.daltetra.common.server;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * A Throwable in JSON form: its class, its message, the messages of its whole cause chain and,
 * when asked for, its stack trace.
 */
public class SerializedError {
    public String errorType;
    public String message;
    public String detailedMessage;
    public String stackTrace;

    public SerializedError(Throwable t, boolean withStackTrace) {
        errorType = t.getClass().getName();
        message = t.getMessage();
        StringBuilder sb = new StringBuilder();
        // Follows getCause until null, and also stops when a throwable names itself as its cause.
        // Example: IOException("a") caused by NullPointerException(null) gives "IOException: a,
        // caused by: NullPointerException: null".
        for (Throwable cur = t; cur != null; cur = cur.getCause() == cur ? null : cur.getCause()) {
            if (sb.length() > 0) {
                sb.append(", caused by: ");
            }
            sb.append(cur.getClass().getSimpleName()).append(": ").append(cur.getMessage());
        }
        detailedMessage = sb.toString();
        if (withStackTrace) {
            // Left null when not requested, so the field is absent or null in the JSON.
            stackTrace = ExceptionUtils.getFullStackTrace(t);
        }
    }
}
