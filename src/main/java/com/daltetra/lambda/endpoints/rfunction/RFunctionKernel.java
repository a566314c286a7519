/*
 * Runs an R function server process and defines the messages exchanged with it. getCommand
 * launches Rscript --vanilla on R/functionserver.R under the DKUINSTALLDIR environment variable.
 * createAndStartProcess puts the code env library on R_LIBS when codeEnvFolder has an env
 * directory, adds the API service variables, and then lets the base class start the process.
 * Callers send StartRequest over the link and read StartResponse back, and FunctionResponse
 * describes a function call's reply.
 */
package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractSecretProtectedKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * R process serving one R function or custom R prediction endpoint: Rscript runs
 * $DKUINSTALLDIR/R/functionserver.R, with the code env's library (env/ in R-env-live) on R_LIBS when
 * the endpoint has one. The nested classes are the R-specific messages exchanged with it.
 */
public class RFunctionKernel extends AbstractSecretProtectedKernel<ResponderKernelLink> {
    private final ServiceGenContext ctx;
    private final File codeEnvFolder;

    public RFunctionKernel(ResponderKernelLink link, ServiceGenContext ctx, List<String> userCodePaths, File codeEnvFolder,
                           File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, cGrouppableProcessType, kernelWorkDir,
                AbstractLambdaPythonKernel.createPythonKernelId("rfunc", ctx.getServiceId(), ctx.getGenerationId()));
        this.ctx = ctx;
        this.codeEnvFolder = codeEnvFolder;
    }

    @Override
    protected List<String> getCommand() {
        // When DKUINSTALLDIR is unset, getenv returns null and new File(null, child) resolves the
        // script path against the working directory.
        return List.of("Rscript", "--vanilla", new File(System.getenv("DKUINSTALLDIR"), "R/functionserver.R").getAbsolutePath());
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws DKUSecurityException, IOException, InterruptedException {
        // When no env directory exists, R_LIBS is not set here and the process keeps whatever
        // value it inherited.
        if (codeEnvFolder != null && new File(codeEnvFolder, "env").isDirectory()) {
            pb.environment().put("R_LIBS", new File(codeEnvFolder, "env").getAbsolutePath());
        }
        // Set before the base class starts the process, because changes to the ProcessBuilder's
        // environment after start have no effect on it.
        AbstractLambdaPythonKernel.setApiServiceEnvVars(pb, ctx);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    public static class StartRequest {
        public final String userFunctionName;
        /**
         * Filled from config.passArgumentsAsList by RFunctionPipeline and sent to the R server
         * unchanged.
         */
        public final boolean passArgumentsAsList;
        public final String codeFilePath;
        public final List<String> resourceFolderPaths;

        public StartRequest(String userFunctionName, boolean passArgumentsAsList, File codeFile, List<String> resourceFolderPaths) {
            this.userFunctionName = userFunctionName;
            this.passArgumentsAsList = passArgumentsAsList;
            // Stored as an absolute path, so it does not depend on the R process's working
            // directory.
            this.codeFilePath = codeFile.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        /**
         * When ok is false, reason is the text RFunctionPipeline puts into its start failure
         * message.
         */
        public boolean ok;
        public String reason;
    }

    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        /** Null or JSON null when the function returned NULL. */
        public JsonElement resp;
        /** The function's own run time, in microseconds. */
        public long execTimeUS;
    }
}
