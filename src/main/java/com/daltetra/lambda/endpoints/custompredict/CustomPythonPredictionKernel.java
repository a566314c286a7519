/*
 * Python kernel process for custom prediction endpoints, launching the module returned by
 * getPythonModule. Its id is derived from "pypred", the service id and the endpoint id.
 * StartRequest and StartResponse are the first exchange over the kernel link, telling the server
 * which model type and code to load and reporting success or a reason.
 */
package com.daltetra.lambda.endpoints.custompredict;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.Validate;

public class CustomPythonPredictionKernel extends AbstractLambdaPythonKernel {
    public CustomPythonPredictionKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths,
    		File codeEnvFolder, File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType, createPythonKernelId("pypred", ctx.getServiceId(), endpointId));
    }

    protected String getPythonModule() {
        return "daltetra.apinode.predict.customserver";
    }

    /**
     * Startup message; its public final fields are what gets sent to the Python server.
     */
    public static class StartRequest {
        public final CustomPythonPredictionEndpointConfig.CustomModelType modelType;
        public final String codeFilePath;
        public final String resourceFolderPath;

        public StartRequest(CustomPythonPredictionEndpointConfig.CustomModelType modelType, File codeFilePath, List<String> resourceFolderPaths) {
            // A null modelType throws IllegalArgumentException, so the kernel never receives a
            // request without a type.
            Validate.notNull(modelType);
            this.modelType = modelType;
            // Stored as an absolute path so the kernel process can resolve it whatever its working
            // directory.
            this.codeFilePath = codeFilePath.getAbsolutePath();
            // Only the first resource folder is passed on; an empty list yields null, and a null
            // list throws NullPointerException.
            if(resourceFolderPaths.isEmpty())
                this.resourceFolderPath = null;
            else
                this.resourceFolderPath = resourceFolderPaths.get(0);
        }
    }

    /**
     * When ok is false, reason carries the message that the step puts into its startup exception.
     */
    public static class StartResponse {
        public boolean ok;
        public String reason;
    }
}
