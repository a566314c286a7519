/*
 * Wraps a log4j logger with printf-style and lazily built messages, and tags a served call's log
 * lines through the thread's MDC. Callers pair startCurrentCall with endCurrentCall on the thread
 * that serves the call, and each call number comes from one process-wide counter.
 */
package com.daltetra.dip.utils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Logger over log4j. The ...V methods take printf patterns; the Supplier forms only build their
 * message when the level is enabled.
 */
public class DKULogger {
    /**
     * Shared by all loggers, so call numbers are unique within the process and start at 1.
     */
    private static final AtomicLong callCounter = new AtomicLong();
    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        // log4j returns the same Logger for a given name; each call here still creates a new
        // wrapper around it.
        return new DKULogger(Logger.getLogger(name));
    }

    /** Tags the log lines of the call that the current thread starts serving with a call number. */
    public static void startCurrentCall() {
        // MDC values belong to the thread; without endCurrentCall a pooled thread keeps tagging
        // later work with this number.
        MDC.put("callId", String.valueOf(callCounter.incrementAndGet()));
    }

    public static void endCurrentCall() {
        MDC.remove("callId");
    }

    private void log(Level level, Throwable t, String fmt, Object... args) {
        // The level check comes first, so no formatting happens when the level is off.
        if (logger.isEnabledFor(level)) {
            String msg;
            try {
                // With no arguments the pattern is used as is, so a literal % in a plain message
                // is not treated as a pattern.
                msg = args.length == 0 ? fmt : String.format(fmt, args);
            } catch (IllegalFormatException e) {
                // A pattern that does not fit its arguments still logs: "%d" with "x" becomes "%d
                // [x]".
                msg = fmt + " " + Arrays.toString(args);
            }
            logger.log(level, msg, t);
        }
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void info(String msg) {
        // The plain forms hand the message to log4j without formatting.
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void infoV(String fmt, Object... args) {
        log(Level.INFO, null, fmt, args);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void warnV(String fmt, Object... args) {
        log(Level.WARN, null, fmt, args);
    }

    public void warnV(Throwable t, String fmt, Object... args) {
        log(Level.WARN, t, fmt, args);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void errorV(String fmt, Object... args) {
        log(Level.ERROR, null, fmt, args);
    }

    public void errorV(Throwable t, String fmt, Object... args) {
        log(Level.ERROR, t, fmt, args);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(Supplier<String> msg) {
        // The supplier runs only when debug is on, so costly messages are never built otherwise.
        if (logger.isDebugEnabled()) {
            logger.debug(msg.get());
        }
    }

    public void debugV(String fmt, Object... args) {
        log(Level.DEBUG, null, fmt, args);
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void trace(Supplier<String> msg) {
        if (logger.isTraceEnabled()) {
            logger.trace(msg.get());
        }
    }

    public void trace(Supplier<String> msg, Throwable t) {
        if (logger.isTraceEnabled()) {
            logger.trace(msg.get(), t);
        }
    }

    public void traceV(String fmt, Object... args) {
        log(Level.TRACE, null, fmt, args);
    }
}
