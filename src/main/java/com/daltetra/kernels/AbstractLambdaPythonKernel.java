/*
 * Base class for a Python kernel process that serves lambda service endpoints. Each constructor
 * hands the superclass a freshly created API token, a worker pool built from the service context,
 * endpoint id and user code paths, and a work folder. It then keeps the context, code paths and
 * code env folder, and adds an intercom secret to the kernel's environment map. The
 * createAndStartProcess override puts the user code paths on PYTHONPATH and sets the service
 * variables on the ProcessBuilder before the superclass starts the process. The command and
 * resource variables are resolved against the code env folder through static helpers that also
 * work without an instance.
 */
package com.daltetra.kernels;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.distributed.workers.LambdaWorkerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractLambdaPythonKernel extends AbstractImpersonableSecretProtectedPythonKernel<ResponderKernelLink> {
    private final List<String> userCodePaths;
    private final File codeEnvFolder;
    private final ServiceGenContext ctx;
    /**
     * The counter is static, so it is shared by every kernel in the JVM; getAndIncrement gives
     * each id a distinct suffix even when kernels are created concurrently.
     */
    private static final AtomicInteger kernelIdCount = new AtomicInteger(0);

    /**
     * Takes an explicit kernel id. The three fields are still null while the superclass
     * constructor runs, so nothing reached from that constructor can rely on them.
     */
    protected AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType, String kernelId) {
        super(link, cGrouppableProcessType, SpringUtils.getBean(APITicketService.class)
                        .createTicket(DSSAuthCtx.newNone(), null, null), null, false, null,
                kernelWorkDir, impersonate, null, DSSAuthCtx.newNone(), null,
                SpringUtils.getBean(LambdaWorkerService.class).createWorkerPool(ctx, endpointId, userCodePaths), kernelId);

        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        // This is added to the inherited map only after super returns, so it is present for any
        // process started later.
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET", SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    /**
     * Same setup as the constructor above, but no kernel id is passed to the superclass.
     */
    protected AbstractLambdaPythonKernel(ResponderKernelLink link, ServiceGenContext ctx, String endpointId, List<String> userCodePaths, File codeEnvFolder, File kernelWorkDir, boolean impersonate, GeneralSettingsDAO.CGrouppableProcessType cGrouppableProcessType) {
        super(link, cGrouppableProcessType, SpringUtils.getBean(APITicketService.class)
                        .createTicket(DSSAuthCtx.newNone(), null, null), null, false, null,
                        kernelWorkDir, impersonate, null, DSSAuthCtx.newNone(), null,
                        SpringUtils.getBean(LambdaWorkerService.class).createWorkerPool(ctx, endpointId, userCodePaths));

        this.ctx = ctx;
        this.userCodePaths = userCodePaths;
        this.codeEnvFolder = codeEnvFolder;
        this.kernelEnvVariables.put("LAMBDA_INTERCOM_API_SECRET", SpringUtils.getBean(LambdaIntercomApiSecretAuthService.class).getInternalApiSecret());
    }

    protected List<String> getPythonCmd() {
        return buildPythonCmd(codeEnvFolder);
    }

    protected Map<String, String> getCodeEnvResourcesEnvVariables() throws IOException {
        // A missing resources_env.json gives an empty mutable map instead of an error, so a code
        // env without declared resources still starts. When the file is present, its values are
        // resolved against the env's own resources folder.
        File resourcesEnvVariablesFile = DKUFileUtils.getWithin(codeEnvFolder, "desc", "actual", "resources_env.json");
        if (resourcesEnvVariablesFile.exists()) {
            CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvVariablesFile, CodeEnvModel.CodeEnvResourcesEnvVariables.class);
            return resourcesEnvVariables.resolve(DKUFileUtils.getWithin(codeEnvFolder, "resources"));
        } else {
            return new HashMap<>();
        }
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb,
                                                    GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // The environment must be set on the builder before delegating, because the superclass
        // starts the process from this builder.
        setPythonPath(pb, userCodePaths);
        setApiServiceEnvVars(pb, ctx);
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

    /**
     * Example: prefix "py", service "svc" and endpoint "ep" with the counter at 0 give
     * "py-svc-ep-0". The next call gives "py-svc-ep-1"; the counter never resets.
     */
    public static String createPythonKernelId(String prefix, String serviceId, String endpointId) {
        return String.join("-", prefix, serviceId, endpointId, String.valueOf(kernelIdCount.getAndIncrement()));
    }

    /**
     * Overwrites any values these three variables already have in the builder's environment.
     */
    public static void setApiServiceEnvVars(ProcessBuilder pb, ServiceGenContext ctx) {
        pb.environment().put("DKU_CURRENT_APISERVICE", ctx.getServiceId());
        pb.environment().put("DKU_CURRENT_APISERVICE_GENERATION", ctx.getGenerationId());
        pb.environment().put("IS_LAMBDA_SERVER", "true");
    }

    public static List<String> buildPythonCmd(File codeEnvFolder) {
        List<String> cmd = new ArrayList<>();
        // The code env is used only when its folder is a directory that contains env/bin/python as
        // a regular file.
        if (codeEnvFolder == null || !codeEnvFolder.isDirectory() || !new File(codeEnvFolder, "env/bin/python").isFile()) {
            // no usable code env: fall back to the python binary given by DKUPYTHONBIN
            String pythonBin = System.getenv("DKUPYTHONBIN");
            if (pythonBin == null) {
                // This is an Error, not an Exception, so callers catching Exception will not
                // intercept it.
                throw new Error("environment variable DKUPYTHONBIN not defined");
            }
            cmd.add(new File(pythonBin).getAbsolutePath());
        } else {
            cmd.add(new File(codeEnvFolder, "env/bin/python").getAbsolutePath());
        }
        // unbuffered output (for prints)
        cmd.add("-u");
        return cmd;
    }

    /**
     * Starts from the server's own PYTHONPATH and appends each non-blank path. Entries already
     * present are searched first by Python.
     */
    public static void setPythonPath(ProcessBuilder pb, List<String> paths) {
        String pythonPath = System.getenv("PYTHONPATH");
        if (pythonPath == null) {
            pythonPath = "";
        }
        StringBuilder pythonPathBuilder = new StringBuilder(pythonPath);
        for (String path : paths) {
            if (!StringUtils.isBlank(path)) {
                pythonPathBuilder.append(File.pathSeparator).append(path);
            }
        }
        pythonPath = pythonPathBuilder.toString();
        while (pythonPath.startsWith(File.pathSeparator)) pythonPath = pythonPath.substring(File.pathSeparator.length());

        // If nothing remains, the builder keeps whatever PYTHONPATH it inherited.
        if (!StringUtils.isBlank(pythonPath)) {
            pb.environment().put("PYTHONPATH", pythonPath);
        }
    }
}
