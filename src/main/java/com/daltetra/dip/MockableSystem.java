/*
 * Passes straight to System.getenv, so an unset variable yields null.
 */
package com.daltetra.dip;

/** Access to the process environment, in one place. */
public class MockableSystem {
    public static String getenv(String name) {
        return System.getenv(name);
    }
}
