/*
 * An IOException for a broken kernel link that can carry a kernel's log tail. withLogTail captures
 * the tail, and getMessage appends it each time the message is read.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.DKUApp;

import java.io.IOException;

/** The link to a kernel process broke. The kernel's log tail is shown unless replies hide log tails. */
public class SocketBlockLinkException extends IOException {
    private static final long serialVersionUID = 1L;
    /**
     * Null until withLogTail runs. Null or empty leaves the message unchanged.
     */
    private String logTail;

    public SocketBlockLinkException(String message) {
        super(message);
    }

    public SocketBlockLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns this so it chains onto a throw, as in throw new
     * SocketBlockLinkException(msg).withLogTail(kernel).
     */
    public SocketBlockLinkException withLogTail(AbstractSecretProtectedKernel<?> kernel) {
        this.logTail = kernel.getLogTail();
        return this;
    }

    @Override
    public String getMessage() {
        if (logTail == null || logTail.isEmpty() || DKUApp.isHideLogTails()) {
            return super.getMessage();
        }
        return super.getMessage() + "\nKernel log tail:\n" + logTail;
    }
}
