/*
 * Runs a Python kernel with no project, using an interpreter from the global code-env cache under
 * DKU_LAMBDA_HOME. The constructor passes a placeholder project key and a worker pool built for
 * the user code paths. Before the parent starts the process, those same paths are also put on the
 * Python path. getTicket is not supported and throws.
 */
package com.daltetra.lambda.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LambdaGlobalCachePythonKernel extends LocalSimplePythonKernel {

    /**
     * Used twice: to build the worker pool in the constructor and to set the Python path when the
     * process starts.
     */
    private final List<String> userCodePaths;

    public LambdaGlobalCachePythonKernel(String envName, String pythonPackage, List<String> userCodePaths) throws IOException {
        // Passes an empty auth context and a fixed placeholder as the project key.
        super(DSSAuthCtx.newNone(), "__DKU_PLACEHOLDER_APINODE_PROJECTKEY__", null, envName,
                pythonPackage, false, false, null, false,
                SpringUtils.getBean(LambdaWorkerService.class).createGlobalCodeEnvCacheWorkerPool(userCodePaths),
                "lambda-global-cache-python-kernel"
        );
        this.userCodePaths = userCodePaths;
    }

    protected List<String> getPythonCmd() {
        // With DKU_LAMBDA_HOME=/opt/x and envName py39, the result is
        // /opt/x/global-code-envs-cache/py39/env/bin/python; if the variable is unset, Paths.get
        // receives null and throws NullPointerException.
        String pythonBin = Paths.get(System.getenv("DKU_LAMBDA_HOME"),
                "global-code-envs-cache",
                this.envName, "env", "bin", "python").toString();
        logger.error("Using python from: " + pythonBin);
        List<String> cmd = new ArrayList<>();
        cmd.add(pythonBin);
        // Unbuffered mode, so the kernel's stdout and stderr reach the parent as soon as they are
        // written.
        cmd.add("-u");
        return cmd;
    }

    public APITicketService.Ticket getTicket() {
        throw new NotImplementedException("Should not call this");
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Changes the builder before the parent starts the process, so the Python path is in place
        // at launch.
        AbstractLambdaPythonKernel.setPythonPath(pb, this.userCodePaths);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.io");

}
