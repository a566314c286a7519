/*
 * Prediction step backed by one dedicated R kernel running a user function named in the endpoint
 * config. Its init, cleanup and destroy follow the same order as the Python step: link, work
 * directory, kernel start, start request, and release on failure. process differs: it calls the
 * kernel once per item, merging JSON features with SQL-typed table columns into a named argument
 * map. Each reply becomes a classification, regression or ignored result, in the same order as the
 * input items.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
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
import com.daltetra.lambda.endpoints.EndpointUtils;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.endpoints.rfunction.RFunctionKernel;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomRPredictionStep implements PredictionStep {
    private final CustomRPredictionEndpointConfig ep;
    private final ServiceGenContext ctx;
    private final File codePath;
    private final List<String> resourceFoldersPaths;
    private final List<String> userCodePaths;
    private RFunctionKernel kernel;
    private ResponderKernelLink link;
    private AutoDelete kernelWorkDir;
    @Autowired
    private LambdaContext lambdaContext;
    @Autowired
    PasswordEncryptionService passwordEncryptionService;

    /**
     * Autowiring happens in the constructor because the step is built with new. It must precede
     * init, which reads lambdaContext.
     */
    public CustomRPredictionStep(CustomRPredictionEndpointConfig ep, ServiceGenContext ctx, File codePath, List<String> resourceFoldersPaths, List<String> userCodePaths) {
        SpringUtils.getInstance().autowire(this);
        this.ep = ep;
        this.ctx = ctx;
        this.codePath = codePath;
        this.resourceFoldersPaths = resourceFoldersPaths;
        this.userCodePaths = userCodePaths;
    }

    public void init() throws Exception {
        link = new ResponderKernelLink(SecretKeyGenerator.generate(16));
        // The live R env of this endpoint in the generation folder.
        File codeEnvFolder = ctx.getFileInEndpointFolder(ep.id, "R-env-live");
        this.kernelWorkDir = lambdaContext.getTempFolder("lambda-cust-pred-R-" + SecretKeyGenerator.generate(8));
        logger.infoV("Created temporary kernel work directory %s for service %s - endpoint %s - generation %s",
                kernelWorkDir.getAbsolutePath(), ctx.getServiceId(), ep.id, ctx.getGenerationId());
        try {
            kernel = new RFunctionKernel(link, ctx, userCodePaths, codeEnvFolder, kernelWorkDir, ApplicationConfigurator.isDevLambdaServer(), 
        			ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
            kernel.start();
            // Sends the function name, whether arguments go as one list, the code file and the
            // resource folders before any prediction.
            RFunctionKernel.StartRequest req = new RFunctionKernel.StartRequest(ep.userFunctionName, ep.passArgumentsAsList, codePath, resourceFoldersPaths);
            RFunctionKernel.StartResponse started = link.execute(req, RFunctionKernel.StartResponse.class, "Failed to initiate function server");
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
     * Each release is separately guarded so a failed kill still removes the work directory. Nulled
     * fields make a later destroy a no-op.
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

    /**
     * Body of each per-item request: the named arguments and the caller's API key in plain form.
     */
    static class RFunctionRequest {
        Map<String, Object> params;
        String usedAPIKey;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        PredictionResponse resp = new PredictionResponse();
        // Index i addresses itemsToPredict, prePredictIgnoreReasons and table rows together, so
        // these must all be aligned.
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            MultiplePredictionQuery.Item itemToPredict = message.itemsToPredict.get(i);
            // Items already rejected before prediction get an ignored result without a kernel
            // call, keeping results aligned with inputs.
            if (message.prePredictIgnoreReasons.get(i) != null) {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                resp.results.add(item);
                continue;
            }

            Map<String, Object> arguments = Maps.newHashMap();

            // Numbers become doubles (3 becomes 3.0), booleans stay booleans and other primitives
            // become strings. Objects, arrays and JsonNull are passed as their JSON text, so a
            // JSON null arrives as the string "null".
            for (Map.Entry<String, JsonElement> e : itemToPredict.features.entrySet()) {
                JsonElement v = e.getValue();
                if (v instanceof JsonPrimitive pv) {
                    if (pv.isNumber())
                        arguments.put(e.getKey(), pv.getAsNumber().doubleValue());
                    else if(pv.isBoolean())
                        arguments.put(e.getKey(), pv.getAsBoolean());
                    else
                        arguments.put(e.getKey(), pv.getAsString());
                } else {
                    arguments.put(e.getKey(), v.toString());
                }
            }

            // Table columns are merged only when SQL types exist. A typed column overwrites a
            // same-named feature with its converted value, while an untyped column is added only
            // when no feature already has that name. For example, feature age=30 with no SQL type
            // for age keeps 30.
            if (!message.columnsSQLTypes.isEmpty()) {
                for (MemColumn memCol : message.table.columnsList) {
                    Integer sqlType = message.columnsSQLTypes.get(memCol.getName());
                    if(sqlType==null && arguments.containsKey(memCol.getName()))
                        // If no SQL type is defined for a column, take it only if it is not present in the json features
                        continue;
                    String value = message.table.rows.get(i).get(memCol);
                    arguments.put(memCol.getName(), EndpointUtils.getSQLValue(value, sqlType));
                }
            }


            RFunctionRequest kernelReq = new RFunctionRequest();
            kernelReq.params = arguments;
            // With no API key on the message, usedAPIKey stays null.
            if (message.apiKey != null)
                kernelReq.usedAPIKey = passwordEncryptionService.decryptIfEncrypted(message.apiKey.key);


            RFunctionKernel.FunctionResponse kernelRet;
            try {
                logger.debugV("Sending request %s to kernel %s", kernelReq.params, kernel.getId());
                kernelRet = link.execute(kernelReq, RFunctionKernel.FunctionResponse.class, "Failed to run prediction");
                logger.debugV("Got response to request %s from kernel %s", kernelReq.params, kernel.getId());
            } catch (SocketBlockLinkException e) {
                e.withLogTail(kernel);
                // A socket failure aborts the whole batch, discarding results already gathered for
                // earlier items.
                throw kernel.maybeRethrowAsProcessDied(e);
            }
            logger.trace(() -> "Kernel returned " + JSON.log(kernelRet));
            // A refused item also aborts the batch, with the kernel's reason as the message.
            if (!kernelRet.ok)
                throw new Exception(kernelRet.reason);




            JsonElement ret = kernelRet.resp;


            // Times are summed across items, so two calls taking 120 and 80 give 200.
            resp.timing.functionInternal += kernelRet.execTimeUS;
            // A JSON object is parsed as a full result item of the endpoint's model type. A bare
            // value such as 0.75 becomes the prediction, as a string for classification or a
            // double for regression. A Java null marks the item as ignored by the model.
            if (ret != null &&ret.isJsonObject()) {
                if (ep.modelType==CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION)
                    resp.results.add(JSON.parse(ret, PredictionResponse.ClassificationResponseItem.class));
                else
                    resp.results.add(JSON.parse(ret, PredictionResponse.RegressionResponseItem.class));
            } else if (ret != null) {
                if (ep.modelType==CustomRPredictionEndpointConfig.CustomModelType.CLASSIFICATION) {
                    PredictionResponse.ClassificationResponseItem classificationItem = new PredictionResponse.ClassificationResponseItem();
                    classificationItem.prediction = ret.getAsString();
                    resp.results.add(classificationItem);
                } else {
                    PredictionResponse.RegressionResponseItem regressionItem = new PredictionResponse.RegressionResponseItem();
                    regressionItem.prediction = ret.getAsDouble();
                    resp.results.add(regressionItem);
                }
            } else {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = PredictionResponse.IgnoreReason.IGNORED_BY_MODEL;
                resp.results.add(item);
            }
        }
        return resp;
    }

    @Override
    public void destroy() {
        // The link is closed before the kill, mirroring cleanupResources; a null link means init
        // cleanup already ran.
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
