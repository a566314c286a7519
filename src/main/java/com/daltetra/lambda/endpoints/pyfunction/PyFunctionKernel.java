/*
 * Describes the Python kernel process behind a function endpoint and the JSON message shapes
 * exchanged with it over its link. The constructor hands everything to the base kernel class,
 * adding an id built from a "pyfunc" prefix, the service id and the endpoint id. getPythonModule
 * names the module the kernel runs. StartRequest and StartResponse carry the function name, code
 * file and resource folders plus an ok/reason reply; FunctionRequest and FunctionResponse carry
 * each call.
 */
package com.daltetra.lambda.endpoints.pyfunction;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.kernels.AbstractLambdaPythonKernel;
import com.daltetra.lambda.ServiceGenContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class PyFunctionKernel extends AbstractLambdaPythonKernel {

    public PyFunctionKernel(final ResponderKernelLink link,
                            ServiceGenContext ctx, String endpointId,
                            List<String> userCodePaths,
                            final File codeEnvFolder,
                            File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        // Service id plus endpoint id go into the kernel id, so kernels of different endpoints get
        // distinct ids.
        super(link, ctx, endpointId, userCodePaths, codeEnvFolder, kernelWorkDir, impersonate, cGrouppableProcessType,
            createPythonKernelId("pyfunc", ctx.getServiceId(), endpointId));
    }

    @Override
    protected String getPythonModule() {
        return "daltetra.apinode.predict.functionserver";
    }

    public static class StartRequest {

        public final String codeFilePath;
        public final List<String> resourceFolderPaths;
        public final String functionName;

        public StartRequest(String functionName, File codeFilePath, List<String> resourceFolderPaths) {
            this.functionName = functionName;
            // Made absolute here, resolved against this JVM's working directory, so the kernel
            // process can open it regardless of its own.
            this.codeFilePath = codeFilePath.getAbsolutePath();
            this.resourceFolderPaths = resourceFolderPaths;
        }
    }

    public static class StartResponse {
        public boolean ok;
        public String reason;
    }

    public static class FunctionRequest {
        public JsonObject params;
        public String usedAPIKey;
        public JsonObject httpRequestMetadata;
    }

    /**
     * When ok is false, the handlers throw an exception whose message is reason; resp may be
     * absent or JSON null, which they report as an empty response.
     */
    public static class FunctionResponse {
        public boolean ok;
        public String reason;
        public JsonElement resp;
        public long execTimeUS;
    }
}
