/*
 * Python kernel for one MLflow prediction endpoint: it runs the module named by getPythonModule
 * with the given code paths and code environment, and it adds the plugin resource variables to its
 * environment.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MLFlowPyfuncPredictionKernel extends AbstractLambdaPythonKernel {
    public MLFlowPyfuncPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> codePaths, File codeEnvFolder,
            Map<String, String> pluginResourcesEnv, File kernelWorkDir, boolean impersonate,
            GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // The kernel id is built from "mlflowpred" and the service and endpoint ids.
        super(link, ctx, endpointId, codePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType,
                createPythonKernelId("mlflowpred", ctx.getServiceId(), endpointId));
        this.kernelEnvVariables.putAll(pluginResourcesEnv);
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.apinode.predict.mlflowserver";
    }
}
