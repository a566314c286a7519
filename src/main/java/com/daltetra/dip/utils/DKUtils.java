package com.daltetra.dip.utils;

/** Small runtime helpers. */
public class DKUtils {
    /** Runs the static initialization of a class now rather than at its first use. */
    public static void forceInit(Class<?> clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the tail of a process's log, for error messages. */
    public static class SmartLogTailBuilder {
    }
}
