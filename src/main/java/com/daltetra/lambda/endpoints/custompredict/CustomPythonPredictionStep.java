/*
 * Prediction step backed by one dedicated Python kernel process. init creates a link keyed by a
 * 16-character secret and a temporary work directory, starts the kernel and sends the
 * StartRequest, releasing everything if any of this fails. process converts a message into
 * records, sends them in one round-trip and maps the reply. destroy tears down the link, the
 * process and the directory. init must succeed before process is called, and the two share the
 * link and kernel fields.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonPredictionStep extends AbstractPythonPredictionStep {
    private final CustomPythonPredictionEndpointConfig ep;
    private final ServiceGenContext ctx;
    private final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
    private final File codePath;
    private final List<String> resourceFolderPaths;
    private final List<String> userCodePaths;
    private CustomPythonPredictionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    public CustomPythonPredictionStep(CustomPythonPredictionEndpointConfig ep, ServiceGenContext ctx, CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codePath,
            List<String> resourceFolderPaths, List<String> userCodePaths) {
        // Instances are created with new, not by Spring, so injection is triggered here. It must
        // run before init, which uses lambdaContext.
        SpringUtils.getInstance().autowire(this);
        this.ep = ep;
        this.ctx = ctx;
        this.modelType = modelType;
        this.codePath = codePath;
        this.resourceFolderPaths = resourceFolderPaths;
        this.userCodePaths = userCodePaths;
    }

    public void init() throws Exception {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        // The live Python env of this endpoint within the service generation folder.
        File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id,"python-env-live");
        // The random 8-character suffix keeps the work directories of concurrent steps apart.
        this.kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-py-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
        try {
            kernel = new CustomPythonPredictionKernel(link, ctx, ep.id, userCodePaths, codeEnvFolder, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(), 
            			ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();
            CustomPythonPredictionKernel.StartRequest req = new CustomPythonPredictionKernel.StartRequest(modelType, codePath, resourceFolderPaths);
            CustomPythonPredictionKernel.StartResponse started = link.execute(req, CustomPythonPredictionKernel.StartResponse.class, "Failed to initiate custom model server");
            // A refused start becomes a plain Exception, which the catch-all below cleans up and
            // rethrows.
            if (!started.ok)
                throw new Exception("Failed to start custom prediction kernel: " + started.reason);
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            IOException fe = kernel.maybeRethrowAsProcessDied(e);
            cleanupResources();
            throw fe;
        } catch (Exception e) {
            cleanupResources();
            throw e;
        }
    }
    /**
     * Each release sits in its own try, so a failing kill still lets the work directory be
     * removed. Fields are nulled so a later destroy skips them.
     */
    protected void cleanupResources() {
        try {
            link.close();
            kernel.killWithoutMercy();
        } catch (Exception ex) {
            logger.error("Failed to cleanup custom prediction kernel", ex);
        }
        try {
            kernelWorkDir.close();
        } catch (Exception e) {
            logger.error("Error cleaning kernel work directory", e);
        }
        link = null;
        kernel = null;
        kernelWorkDir = null;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        // Records are prepared with a null second argument and the encryption service so that an
        // encrypted API key can be decrypted.
        PreparedRecords recs = toRecords(message, null, passwordEncryptionService);
        logger.trace(() -> "Sending query to kernel: " + JSON.log(recs));
        InternalPredictionResponse iret = null;
        // When nothing was serialized, the kernel is not called and an empty response is mapped
        // instead, so an all-ignored batch costs no round-trip.
        if (recs.serialized > 0) {
            try {
                logger.debugV("Sending request %s to kernel %s", recs.obj, kernel.getId());
                iret = link.execute(recs, InternalPredictionResponse.class, "Failed to run model");
                logger.debugV("Got response to request %s from kernel %s", recs.obj, kernel.getId());
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                throw kernel.maybeRethrowAsProcessDied(e);
            }
        } else {
            iret = new InternalPredictionResponse();
        }

        // The guard avoids building the JSON log string when trace is off.
        if (logger.isTraceEnabled()) {
            logger.trace("Got kernel reply: " + JSON.log(iret));
        }
        PredictionResponse ret = toResponse(message, iret);
        // The kernel-measured execution time is copied so the response reports time spent inside
        // the model code.
        ret.timing.functionInternal = iret.execTimeUS;
        return ret;
    }

    @Override
    public void destroy() {
        // The link is closed before the kill so the kernel is not left waiting on an open socket.
        // Both are skipped when init's cleanup already nulled them.
        if (link != null) {
            try {
                link.close();
                kernel.killWithoutMercy();
            } catch (Exception ex) {
                logger.error("Failed to cleanup custom prediction kernel", ex);
            }
        }
        
        if (kernel != null) {
        	kernel.killNoWaitNoException(false);
        }
        if (kernelWorkDir != null) {
            kernelWorkDir.close();
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.predict");
}
