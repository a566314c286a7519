/*
 * Runs a Python kernel for one API endpoint, taking its interpreter from the endpoint's code-env
 * folder. Its worker pool is built from the service context, the endpoint id and the user code
 * paths. The constructor adds the internal API secret to the kernel's environment variables.
 * Before the parent starts the process, the Python path and the API service variables are set on
 * it. getTicket is not supported and throws.
 */
package com.daltetra.lambda.io;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.LocalSimplePythonKernel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LambdaSimplePythonKernel extends LocalSimplePythonKernel {

    private final List<String> userCodePaths;
    private final File codeEnvFolder;
    /**
     * Used twice: to build the worker pool and to set the API service environment variables when
     * the process starts.
     */
    private final ServiceGenContext ctx;

    public LambdaSimplePythonKernel(String pythonPackage, ServiceGenContext ctx, String endpointId, boolean impersonate,
            GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType, List<String> userCodePaths, File codeEnvFolder) throws IOException {
        // Passes an empty auth context with no project key; the impersonate flag and the cgroup
        // process type are handed to the parent unchanged.
        super(DSSAuthCtx.newNone(), null, cGrouppableProcessType, null, pythonPackage, impersonate, false, null, false,
                SpringUtils.getBean(LambdaWorkerService.class).createWorkerPool(ctx, endpointId, userCodePaths), "lambda-simple-python-kernel");
        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        // Stored in the inherited kernelEnvVariables map at construction, before any process is
        // started.
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET", SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    protected List<String> getPythonCmd() {
        // Builds the interpreter command from the endpoint's code-env folder rather than from a
        // shared cache.
        return AbstractLambdaPythonKernel.buildPythonCmd(this.codeEnvFolder);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Both settings are applied to the builder before the parent launches it, so the process
        // starts with them.
        AbstractLambdaPythonKernel.setPythonPath(pb, this.userCodePaths);
        AbstractLambdaPythonKernel.setApiServiceEnvVars(pb, ctx);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    public APITicketService.Ticket getTicket() {
        throw new NotImplementedException("Should not call this");
    }

}
