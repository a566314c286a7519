/*
 * As a subtype of SocketBlockLinkException, it is caught by handlers of the link exception and
 * keeps the log-tail message behaviour.
 */
package com.daltetra.dip.io;

/** The kernel process answered with an error block: the failure happened inside it. */
public class SocketBlockLinkKernelException extends SocketBlockLinkException {
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkKernelException(String message) {
        super(message);
    }
}
