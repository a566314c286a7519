/*
 * Adds Python specifics to the kernel base. Subclasses give the interpreter command and the
 * module, and getCommand joins them. createAndStartProcess adjusts the environment just before the
 * base class starts the process. The shorter constructor generates the kernel id, and
 * killWithoutMercy also closes the worker pool once the process has been killed.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.SecretKeyGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Python kernel: runs getPythonCmd() with -m getPythonModule(), with $DKUINSTALLDIR/python first on
 * PYTHONPATH. Impersonation is not supported on the API node: the process runs as the server's user.
 */
public abstract class AbstractImpersonableSecretProtectedPythonKernel<L extends ResponderKernelLink> extends AbstractSecretProtectedKernel<L> {
    private final APITicketService.Ticket ticket;
    protected final WorkerPool workerPool;

    protected AbstractImpersonableSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket, Object unused1, boolean unused2, Object unused3, File kernelWorkDir, boolean impersonate,
            Object unused4, DSSAuthCtx authCtx, Object unused5, WorkerPool workerPool, String kernelId) {
        // Only the link, process type, work dir and id go to the base; the ticket and worker pool
        // are kept here.
        super(link, cgrouppableProcessType, kernelWorkDir, kernelId);
        this.ticket = ticket;
        this.workerPool = workerPool;
    }

    protected AbstractImpersonableSecretProtectedPythonKernel(L link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket, Object unused1, boolean unused2, Object unused3, File kernelWorkDir, boolean impersonate,
            Object unused4, DSSAuthCtx authCtx, Object unused5, WorkerPool workerPool) {
        // The kernel id is "python-kernel-" followed by SecretKeyGenerator.generate(8), so callers
        // need not choose one.
        this(link, cgrouppableProcessType, ticket, unused1, unused2, unused3, kernelWorkDir, impersonate, unused4, authCtx, unused5,
                workerPool, "python-kernel-" + SecretKeyGenerator.generate(8));
    }

    /** This Python module is run by the kernel process. */
    protected abstract String getPythonModule();

    /** The interpreter and its options. */
    protected abstract List<String> getPythonCmd();

    /**
     * The default adds nothing. An override's entries are put into the process environment by
     * createAndStartProcess and replace any kernel variable with the same name.
     */
    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        return new HashMap<>();
    }

    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    @Override
    protected List<String> getCommand() {
        // Copies getPythonCmd so that appending does not change the subclass's list. For example,
        // [/env/bin/python, -u] with module m gives [/env/bin/python, -u, -m, m].
        List<String> cmd = new ArrayList<>(getPythonCmd());
        cmd.add("-m");
        cmd.add(getPythonModule());
        return cmd;
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // Runs after start() has added kernelEnvVariables and the link variables, so these entries
        // win on a name clash.
        pb.environment().putAll(getCodeEnvResourcesEnvVariables());
        // If DKUINSTALLDIR is unset, the parent is null and the path resolves to "python" under
        // the working directory.
        String installPython = new File(System.getenv("DKUINSTALLDIR"), "python").getAbsolutePath();
        String pythonPath = pb.environment().get("PYTHONPATH");
        // Prepends rather than replaces: PYTHONPATH /a with install dir /opt/dku gives
        // /opt/dku/python:/a on Unix. An empty or unset value gives just the install path, with no
        // trailing separator.
        pb.environment().put("PYTHONPATH", pythonPath == null || pythonPath.isEmpty() ? installPython : installPython + File.pathSeparator + pythonPath);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    @Override
    public void killWithoutMercy() throws InterruptedException {
        super.killWithoutMercy();
        // The pool may be null, and it is closed only after the base has killed the process.
        if (workerPool != null) {
            workerPool.close();
        }
    }
}
