/*
 * Short factories for IllegalArgumentException and IllegalStateException, plus a closeable that
 * scopes a log4j NDC entry.
 */
package com.daltetra.dip.utils;

import org.apache.log4j.NDC;

/** Builders of common exceptions, and the NDC context that tags a request's log lines. */
public class ErrorContext {
    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }

    public static IllegalStateException ice(String message) {
        return new IllegalStateException(message);
    }

    public static IllegalStateException isef(String fmt, Object... args) {
        // A pattern that does not fit its arguments throws IllegalFormatException here instead of
        // building the exception.
        return new IllegalStateException(String.format(fmt, args));
    }

    public static ACNDC pushWithNDC(String ndc) {
        // NDC is a per-thread stack: use the result in try-with-resources on the same thread, so
        // close pops exactly this entry.
        NDC.push(ndc);
        return new ACNDC();
    }

    /** Pops the pushed NDC entry when closed. */
    public static class ACNDC implements AutoCloseable {
        @Override
        public void close() {
            NDC.pop();
        }
    }
}
