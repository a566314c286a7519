/*
 * Runs a kernel child process and ties it to its link. start builds the command and environment,
 * starts the process, begins a daemon reader for its merged output, then blocks until the link
 * reports a connection. The process field is shared by start, the reader thread and the kill and
 * diagnostic methods, so it is volatile and those methods allow it to be null before start. The
 * log tail is a bounded deque guarded by its own lock; the reader writes it and getLogTail reads
 * it.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKULogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A kernel: a child process that connects back to its link (Python or R). Its output is logged and
 * its last lines are kept as the log tail.
 */
public abstract class AbstractSecretProtectedKernel<L extends ResponderKernelLink> {
    /**
     * Once 100 lines are held, the oldest is dropped for each new one.
     */
    private static final int LOG_TAIL_LINES = 100;

    protected final L link;
    protected final GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType;
    protected final File kernelWorkDir;
    protected final String kernelId;
    /** Put in the process environment when it starts. */
    protected Map<String, String> kernelEnvVariables = new HashMap<>();
    private final ArrayDeque<String> logTail = new ArrayDeque<>();
    private volatile IsolableProcess process;

    protected AbstractSecretProtectedKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, File kernelWorkDir, String kernelId) {
        this.link = link;
        this.cgrouppableProcessType = cgrouppableProcessType;
        this.kernelWorkDir = kernelWorkDir;
        this.kernelId = kernelId;
    }

    /** The command line of the kernel process. */
    protected abstract List<String> getCommand() throws IOException;

    public String getId() {
        return kernelId;
    }

    /** Starts the process and waits until it is connected to the link. */
    public void start() throws IOException, InterruptedException, DKUSecurityException {
        ProcessBuilder pb = new ProcessBuilder(getCommand());
        // Null keeps the JVM's working directory, which ProcessBuilder inherits by default.
        if (kernelWorkDir != null) {
            pb.directory(kernelWorkDir);
        }
        // Merged so that one reader drains everything; an unread stream could fill its pipe and
        // block the child.
        pb.redirectErrorStream(true);
        pb.environment().putAll(kernelEnvVariables);
        // The link variables go after kernelEnvVariables, so entries there cannot override the
        // port and secret.
        link.addToEnvironment(pb.environment());
        logger.infoV("Starting kernel %s: %s", kernelId, pb.command());
        // The subclass hook where the environment is adjusted or the start is wrapped.
        process = createAndStartProcess(pb, cgrouppableProcessType);
        // A daemon thread, so the reader never keeps the JVM alive; it ends when the process
        // closes its output.
        Thread reader = new Thread(this::readOutput, "kernel-output-" + kernelId);
        reader.setDaemon(true);
        reader.start();
        // Returns once the process has connected; link failures propagate from here.
        link.waitForConnection(process);
    }

    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        return new IsolableProcess(pb.start());
    }

    private void readOutput() {
        DKULogger kernelLogger = DKULogger.getLogger("dku.kernel." + kernelId);
        // process was set by start before this thread began, so it is not null here.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getProcess().getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                kernelLogger.info(line);
                synchronized (logTail) {
                    if (logTail.size() == LOG_TAIL_LINES) {
                        logTail.removeFirst();
                    }
                    logTail.addLast(line);
                }
            }
        } catch (IOException e) {
            // The stream closing, for example after a kill, is expected, so it is logged only at
            // debug level.
            kernelLogger.debug("Kernel output closed: " + e.getMessage());
        }
    }

    public String getLogTail() {
        synchronized (logTail) {
            // Joined under the lock so that a concurrent append cannot disturb the iteration.
            return String.join("\n", logTail);
        }
    }

    public void killWithoutMercy() throws InterruptedException {
        if (process != null) {
            // Kills the process with its descendants, then waits a bounded time for it to exit.
            process.kill(true);
            process.exitCode(10_000);
        }
    }

    /** Kills the process without waiting for it to exit; never throws. */
    public void killNoWaitNoException(boolean withDescendants) {
        try {
            if (process != null) {
                // Only RuntimeException is caught, so a failed kill is logged and never reaches
                // the caller.
                process.kill(withDescendants);
            }
        } catch (RuntimeException e) {
            logger.warn("Failed to kill kernel " + kernelId, e);
        }
    }

    /** When the process has died, an error that says so, with the link error as its cause; else the link error. */
    public IOException maybeRethrowAsProcessDied(SocketBlockLinkException e) {
        Integer exitCode = null;
        try {
            // Waits up to 1000 for an exit code. Null means the process is still running or was
            // never started, and the link error is then returned as it is.
            exitCode = process == null ? null : process.exitCode(1000);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and treats the process as still alive.
            Thread.currentThread().interrupt();
        }
        if (exitCode == null) {
            return e;
        }
        // For example, exit code 1 gives "Kernel k died (exit code 1)" with the link error as its
        // cause.
        return new IOException("Kernel " + kernelId + " died (exit code " + exitCode + ")", e);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.kernel");
}
