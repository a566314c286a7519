/*
 * Wraps a Java Process to expose liveness, a bounded wait for the exit code, and forced
 * termination.
 */
package com.daltetra.dip.security.process;

import java.util.concurrent.TimeUnit;

/** A started child process. The API node runs it as its own user, with no isolation. */
public class IsolableProcess {
    private final Process process;

    public IsolableProcess(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** The exit code, or null while the process still runs after waiting at most waitMs. */
    public Integer exitCode(long waitMs) throws InterruptedException {
        // A waitMs of 0 checks the state without waiting.
        return process.waitFor(waitMs, TimeUnit.MILLISECONDS) ? process.exitValue() : null;
    }

    public void kill(boolean withDescendants) {
        if (withDescendants) {
            // Descendants are killed before the parent, because descendants() lists only the
            // processes still reachable from it.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
        }
        process.destroyForcibly();
    }
}
