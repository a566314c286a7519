/*
 * Lets an error handler read a code from any exception type that implements it, such as
 * UnauthorizedException.
 */
package com.daltetra.dip.exceptions;

/** An exception that carries an error code for the error reply. */
public interface ICodedException {
    String getCode();
}
