/*
 * Sets up log4j's root logger with one console appender at INFO. A separate call raises the Spring
 * and Quartz loggers to WARN.
 */
package com.daltetra.dip.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Configures log4j for the process: everything goes to the console. */
public class MainLoggingConfigurator {
    public enum ProcessType {
        APIMAIN
    }

    public static void configure(ProcessType processType) {
        Logger root = Logger.getRootLogger();
        // Dropping existing appenders first means a second configure call still leaves a single
        // console appender, so lines are not printed twice.
        root.removeAllAppenders();
        ConsoleAppender appender = new ConsoleAppender(new PatternLayout("[%d] [%t] [%p] [%c] %x - %m%n"));
        // The appender is named after the process type, for example APIMAIN.
        appender.setName(processType.name());
        root.addAppender(appender);
        root.setLevel(Level.INFO);
    }

    /** Keeps the libraries' own chatter out of the log: only their warnings and errors show. */
    public static void configureLimits() {
        Logger.getLogger("org.springframework").setLevel(Level.WARN);
        Logger.getLogger("org.quartz").setLevel(Level.WARN);
    }
}
