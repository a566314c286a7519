/*
 * Starts and owns one Python function kernel for a function endpoint. The constructor creates a
 * link with a generated secret and a temporary work folder, then starts the kernel process. It
 * sends a start request naming the user function, the code file and the resource folders, and
 * fails unless the kernel replies ok. Any failure in this sequence calls destroy on what was
 * already created before the error is rethrown. Callers talk to the kernel through getLink.
 */
package com.daltetra.lambda.endpoints.pyfunction;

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
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;

import java.io.File;
import java.util.List;

/**
 * One kernel serving a function endpoint: code.py in the endpoint folder, which is also on the
 * code path; its "resources" subfolder, when present, is the resource folder. The interpreter is
 * that of the endpoint's python-env-live, else DKUPYTHONBIN.
 */
public class PyFunctionPipeline implements PipelinePool.Pipeline {
    private ResponderKernelLink link;
    private PyFunctionKernel kernel;
    private AutoDelete kernelWorkDir;

    public PyFunctionPipeline(PyFunctionEndpointConfig config, ServiceGenContext ctx) throws Exception {
        File codeFile = ctx.getFileInEndpointFolder(config.id, "code.py");
        File endpointFolder = codeFile.getParentFile();
        List<String> resourceFolders = ctx.getResourceFolders(config.id);
        try {
            // Each pipeline gets its own newly generated secret for its link.
            link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
            // The random suffix keeps apart the work folders of several pipelines of the same
            // endpoint.
            kernelWorkDir = SpringUtils.getBean(LambdaContext.class).getTempFolder("lambda-pyfunc-" + SecretKeyGenerator.generate(8));
            boolean dev = ApplicationConfigurator.isDevLambdaServer();
            // The dev-server flag is passed as the impersonate argument, and only on a dev server
            // is a cgroup process type given.
            kernel = new PyFunctionKernel(link, ctx, config.id, List.of(endpointFolder.getAbsolutePath()),
                    ctx.getFileInEndpointFolder(config.id, "python-env-live"), kernelWorkDir, dev,
                    dev ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();
            PyFunctionKernel.StartResponse started = link.execute(new PyFunctionKernel.StartRequest(config.userFunctionName, codeFile, resourceFolders),
                    PyFunctionKernel.StartResponse.class, "Failed to start function server");
            // A kernel that started but could not load the function reports ok false, and its
            // reason goes into the thrown message.
            if (!started.ok) {
                throw new Exception("Failed to start function: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // Adds the kernel's log tail to the error, and turns it into a process-died error when
            // the process has exited, before cleaning up.
            e.withLogTail(kernel);
            Exception fe = kernel.maybeRethrowAsProcessDied(e);
            destroy();
            throw fe;
        } catch (Throwable t) {
            // Catching Throwable makes errors as well as exceptions clean up. Java's precise
            // rethrow lets t be rethrown under the constructor's throws Exception.
            destroy();
            throw t;
        }
    }

    public PyFunctionKernel getKernel() {
        return kernel;
    }

    public ResponderKernelLink getLink() {
        return link;
    }

    @Override
    public void destroy() {
        try {
            // The null checks let destroy run on a partly built pipeline from the constructor's
            // failure paths.
            if (link != null) {
                link.close();
            }
            if (kernel != null) {
                kernel.killWithoutMercy();
            }
        } catch (Exception e) {
            logger.error("Failed to clean up function kernel", e);
        }
        if (kernelWorkDir != null) {
            // Outside the try, so the work folder is removed even when closing the link or killing
            // the kernel failed.
            kernelWorkDir.close();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.endpoints.pyfunction");
}
