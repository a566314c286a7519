/*
 * Static holders written at startup and read by request threads, with no instance ever created.
 */
package com.daltetra.dip;

import com.daltetra.dip.logging.MainLoggingConfigurator;

/** Process-wide state of the running program: its process type and its security flags. */
public class DKUApp {
    private static MainLoggingConfigurator.ProcessType processType;
    /**
     * Volatile, so request threads see the flags that startup set without locking.
     */
    private static volatile boolean hideStackTraces;
    private static volatile boolean hideLogTails;

    public static void setProcessType(MainLoggingConfigurator.ProcessType type) {
        processType = type;
    }

    /**
     * The second and third flags hide stack traces and log tails in error replies. The API node
     * passes false for the other three, which it does not use.
     */
    public static void setSecurityFlags(boolean flag1, boolean hideStackTraces, boolean hideLogTails, boolean flag4, boolean flag5) {
        DKUApp.hideStackTraces = hideStackTraces;
        DKUApp.hideLogTails = hideLogTails;
    }

    public static boolean isHideStackTraces() {
        return hideStackTraces;
    }

    public static boolean isHideLogTails() {
        return hideLogTails;
    }
}
