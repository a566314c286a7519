/*
 * Sends a batch of rows to a Python kernel that serves an MLflow pyfunc model, in column-oriented
 * form rather than row by row. process reads each row of the PipelineMessage as JSON and
 * transposes it into one array per feature key, padding with JSON nulls so that every array has
 * one entry per row. The query also carries the endpoint's configured MLflow output style and any
 * explanation settings. It is sent over the inherited link to the kernel built by
 * initializeKernel, and the reply goes through the inherited toResponse.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.externalml.mlflow.MLFlowInputOutput;
import com.daltetra.dip.io.SocketBlockLinkException;
import com.daltetra.dip.utils.JSON;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.endpoints.predictcommon.AbstractPythonPredictionStep;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MLFlowPyfuncPredictionStep extends PredictionModelPredictionStep {

    private final PredictionEndpointConfig endpointConfig;

    public MLFlowPyfuncPredictionStep(PredictionEndpointConfig ep, ServiceGenContext ctx, File modelFolder)
            throws IOException {
        super(ep, ctx, modelFolder);
        this.endpointConfig = ep;
    }

    @Override
    public String getKernelNamePrefix() {
        return "mlflowpyfuncpred-";
    }

    @Override
    public AbstractLambdaPythonKernel initializeKernel() {
        // The cgroup process type is only set on a dev lambda server; otherwise null is passed.
        return new MLFlowPyfuncPredictionKernel(link, ctx, endpointConfig.id, codePaths, codeEnvFolder, pluginResourcesEnv, kernelWorkDir,
                ApplicationConfigurator.isDevLambdaServer(),
                ApplicationConfigurator.isDevLambdaServer() ? GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER : null);
    }

    /**
     * Serialized as the kernel request; columns keeps keys in the order each first appears across
     * rows.
     */
    static class MLFlowPredictQuery {
        public JsonObject explanations;
        Map<String, JsonArray> columns = new LinkedHashMap<>();
        MLFlowInputOutput.MLFlowPredictionOutputStyle mlFlowOutputStyle;
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {

        MLFlowPredictQuery query = new MLFlowPredictQuery();
        query.mlFlowOutputStyle = endpointConfig.mlFlowOutputStyle;
        if (message.explanations != null) {
            query.explanations = JSON.toJsonObject(message.explanations);
        }

        // Worked example: rows {a:1} then {b:2} give a=[1] after row 0; at row 1, b is created as
        // [null], then a gets null and b gets 2, ending with a=[1,null] and b=[null,2].
        for (int i = 0; i < message.itemsToPredict.size(); i++) {
            JsonObject features = message.rowAsJson(i, null);

            /*
             * Add in the current set all keys that are not yet there
             * Update all columns for which the current record has no valid data
             */
            for (String key : features.keySet()) {
                JsonArray arr = query.columns.get(key);
                if (arr == null) {
                    // A key first seen at row i gets i leading nulls so it lines up with the rows
                    // already processed.
                    arr = new JsonArray();
                    for (int j = 0; j < i; j++) {
                        arr.add(JsonNull.INSTANCE);
                    }
                    query.columns.put(key, arr);
                }
            }

            // Every known column gets exactly one value per row, so after row i all arrays have
            // length i+1.
            for (Map.Entry<String, JsonArray> entry : query.columns.entrySet()) {
                JsonElement itemVal = features.get(entry.getKey());
                if (itemVal == null) {
                    entry.getValue().add(JsonNull.INSTANCE);
                } else {
                    entry.getValue().add(itemVal);
                }
            }
        }

        logger.trace(() -> "Sending query to prediction handler: " + JSON.log(query));
        AbstractPythonPredictionStep.InternalPredictionResponse iret;
        try {
            iret = link.execute(query, AbstractPythonPredictionStep.InternalPredictionResponse.class, "Failed to get prediction");
        } catch (SocketBlockLinkException e) {
            // The kernel's log tail is attached to the exception before it is rethrown, possibly
            // converted into a process-died error.
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Got prediction result: " + JSON.log(iret));
        }

        PredictionResponse ret = toResponse(message, iret);

        logger.trace(() -> "RET:" + JSON.log(ret));
        return ret;
    }
}
