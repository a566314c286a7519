/*
 * Forces class initialization on demand, and defines the type handed through code env import
 * steps.
 */
package com.daltetra.dip.utils;

/** Small runtime helpers. */
public class DKUtils {
    /** Runs the static initialization of a class now rather than at its first use. */
    public static void forceInit(Class<?> clazz) {
        try {
            // The true flag runs the class's static initializers now, if they have not run yet.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Handed through the code env import steps for the tail of their logs. */
    public static class SmartLogTailBuilder {
    }
}
