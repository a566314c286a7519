/*
 * Runs the optional resources init script of a Python env. The script is looked up in the desc
 * folder and run by the env's own bin/python with the resources folder as its working directory.
 * Process output and the wait are handled by CodeEnvImportUtils.run with the given log file.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;

public class PythonCodeEnvUtils {
    /** Script of an exported env that fills its resources folder. */
    public static final String RESOURCES_INIT_SCRIPT = "resources_init.py";

    /**
     * Runs desc/resources_init.py, when the env has one, with the env's Python, in the resources
     * folder, which it also gets in DKU_CODE_ENV_RESOURCES_PATH.
     */
    public static void maybeRunResourcesInitScript(DSSAuthCtx authCtx, String hash, File descFolder, File envRootFolder, File resourcesFolder,
                                                   DKUtils.SmartLogTailBuilder logTailBuilder, File logFile, Object unused) throws IOException, InterruptedException {
        File script = new File(descFolder, RESOURCES_INIT_SCRIPT);
        // A missing script is normal: the method logs and returns, and the resources folder is not
        // created.
        if (!script.isFile()) {
            logger.infoV("No resources init script for env %s", hash);
            return;
        }
        // Created first because it becomes the working directory of the process, and
        // ProcessBuilder fails to start in a directory that does not exist.
        resourcesFolder.mkdirs();
        logger.infoV("Running resources init script of env %s", hash);
        // The interpreter is envRootFolder/bin/python, so envRootFolder must be the built env
        // folder, not the desc folder.
        ProcessBuilder pb = new ProcessBuilder(new File(envRootFolder, "bin/python").getAbsolutePath(), script.getAbsolutePath())
                .directory(resourcesFolder);
        pb.environment().put("DKU_CODE_ENV_RESOURCES_PATH", resourcesFolder.getAbsolutePath());
        CodeEnvImportUtils.run(logFile, pb);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
