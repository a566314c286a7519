/*
 * Logs the startup line with the running Java version and the operating system's name and
 * architecture.
 */
package com.daltetra.dip.utils;

/** Helpers of the programs' main methods. */
public class MainUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku");

    public static void printLambdaHello() {
        logger.infoV("API node server starting (Java %s, %s %s)", System.getProperty("java.version"),
                System.getProperty("os.name"), System.getProperty("os.arch"));
    }
}
