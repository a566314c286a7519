/*
 * Runs a saved model's scoring in a Python kernel for one pipeline. init creates the link and a
 * temporary work folder, lets the subclass build the kernel, starts it and asks it over the link
 * to load the model folder; any failure tears everything down before rethrowing. destroy closes
 * the link, kills the kernel and deletes the work folder, and it may be called again or after a
 * partial init.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A step that scores a saved model in a Python kernel, which loads the model folder at start. */
public abstract class PredictionModelPredictionStep extends AbstractPythonPredictionStep {
    protected final PredictionEndpointConfig endpointConfig;
    protected final ServiceGenContext ctx;
    protected final File modelFolder;
    protected final List<String> codePaths = new ArrayList<>();
    protected final File codeEnvFolder;
    /** Environment variables of plugin resources: none on the API node. */
    protected final Map<String, String> pluginResourcesEnv = new HashMap<>();
    protected ResponderKernelLink link;
    protected AutoDelete kernelWorkDir;
    protected AbstractLambdaPythonKernel kernel;

    protected PredictionModelPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder) throws IOException {
        this.endpointConfig = ep;
        this.ctx = ctx;
        this.modelFolder = modelFolder;
        this.codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "python-env-live");
    }

    public abstract String getKernelNamePrefix();

    /**
     * Called by init after link and kernelWorkDir are set, so subclasses can pass them to the
     * kernel.
     */
    public abstract AbstractLambdaPythonKernel initializeKernel();

    public static class StartRequest {
        public String modelFolder;
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    @Override
    public void init() throws Exception {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        // A random suffix keeps the work folders of several pipelines of the same endpoint apart.
        kernelWorkDir = SpringUtils.getBean(LambdaContext.class).getTempFolder("lambda-" + getKernelNamePrefix() + SecretKeyGenerator.generate(8));
        try {
            kernel = initializeKernel();
            kernel.start();
            StartRequest req = new StartRequest();
            req.modelFolder = modelFolder.getAbsolutePath();
            StartResponse started = link.execute(req, StartResponse.class, "Failed to start prediction kernel");
            // A kernel that answers but reports ok as false fails the start with its reason.
            if (!started.ok) {
                throw new Exception("Failed to start prediction kernel: " + started.reason);
            }
        } catch (SocketBlockLinkException e) {
            // Link failures get the kernel's log tail attached and are rethrown as the exception
            // that maybeRethrowAsProcessDied returns.
            e.withLogTail(kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            destroy();
            throw fe;
        } catch (Exception e) {
            destroy();
            throw e;
        }
    }

    @Override
    public void destroy() {
        // Errors here are logged, not thrown, so the work folder below is still closed.
        try {
            if (link != null) {
                link.close();
            }
            if (kernel != null) {
                kernel.killWithoutMercy();
            }
        } catch (Exception e) {
            logger.error("Failed to clean up prediction kernel", e);
        }
        if (kernelWorkDir != null) {
            kernelWorkDir.close();
        }
        // Nulling the fields makes a second destroy a no-op.
        link = null;
        kernel = null;
        kernelWorkDir = null;
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
