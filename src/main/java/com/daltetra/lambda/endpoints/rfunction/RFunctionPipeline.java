/*
 * Starts and owns one R function kernel for an R_FUNCTION endpoint. The constructor creates the
 * link, the temporary work folder and the kernel, then starts the process. It sends a start
 * request with the function name, the argument-passing mode, the code file and the resource
 * folders, and a reply that is not ok fails the construction. Every failure from the kernel start
 * onward calls destroy before rethrowing, and callers use getLink to exchange messages.
 */
package com.daltetra.lambda.endpoints.rfunction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.pool.PipelinePool;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;

import java.io.File;
import java.util.List;

/**
 * One R function kernel of an R_FUNCTION endpoint, started on the endpoint's code.R with its
 * "resources" subfolder, when present, as the resource folder.
 */
public class RFunctionPipeline implements PipelinePool.Pipeline {
    private final ResponderKernelLink link;
    private final AutoDelete kernelWorkDir;
    private final RFunctionKernel kernel;

    public RFunctionPipeline(RFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        // All three fields are final and assigned before the try, so destroy uses them without
        // null checks.
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        File codeFile = ctx.getFileInEndpointFolder(config.id, "code.R");
        File endpointFolder = codeFile.getParentFile();
        List<String> resourceFolders = ctx.getResourceFolders(config.id);
        kernelWorkDir = SpringUtils.getBean(LambdaContext.class).getTempFolder("lambda-rfunc-" + SecretKeyGenerator.generate(8));
        kernel = new RFunctionKernel(link, ctx, List.of(endpointFolder.getAbsolutePath()), ctx.getFileInEndpointFolder(config.id, "R-env-live"),
                kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(),
                ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
        try {
            kernel.start();
            RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(config.userFunctionName, config.passArgumentsAsList, codeFile, resourceFolders);
            RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
            if (!started.ok) {
                throw new Exception("Failed to start R function kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // Adds the kernel's log tail and, when the process has died, replaces the error with
            // that one, before destroy releases the link, the process and the folder.
            e.withLogTail(kernel);
            Exception fe = kernel.maybeRethrowAsProcessDied(e);
            destroy();
            throw fe;
        } catch (Exception e) {
            // A reply that is not ok also lands here and cleans up before rethrowing; throwables
            // that are not exceptions are not caught.
            destroy();
            throw e;
        }
    }

    public RFunctionKernel getKernel() {
        return kernel;
    }

    public ResponderKernelLink getLink() {
        return link;
    }

    @Override
    public void destroy() {
        try {
            // Any exception from closing the link or killing the process is logged, not thrown.
            link.close();
            kernel.killWithoutMercy();
        } catch (Exception e) {
            logger.error("Failed to cleanup R function kernel", e);
        }
        // Outside the try, so the work folder is removed even when the cleanup above failed.
        kernelWorkDir.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.rfunction");
}
