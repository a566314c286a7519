/*
 * An unchecked exception for features the program does not provide, carrying only a message.
 */
package com.daltetra.dip.utils;

/** A feature that this program does not implement. */
public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotImplementedException(String message) {
        super(message);
    }
}
