/*
 * Prepares code environments for API node endpoints by importing exported Python or R environments
 * into a cache keyed by a hash of the environment spec, with numbered version folders (v1, v2, …)
 * under each hash. importEnvIfNeeded, importManagedEnv and registerManagedEnv choose a version
 * folder by checking for a ready.txt marker in the highest existing version, build or register
 * into it when needed, and importEnvIfNeeded then symlinks the endpoint's target folder to that
 * version. For Python, a second marker file records that the resources init script has run, so
 * that step is retried on later calls until it succeeds. linkToHostNodeCodeEnvs takes a different
 * path: it resolves each endpoint's code env on the host node and symlinks that node's env, desc
 * and resources folders in place of building. Static helpers resolve an endpoint's code env
 * reference and the project key used for the host lookup.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.EndpointConfigWithCodeEnv;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class APINodeCodeEnvImporter {

    /**
     * Name of the marker file created in a version folder once the resources init script has
     * finished; while it exists, isResourceInitScriptRequired returns false for that folder.
     */
    private static final String CODE_ENV_RESOURCE_INIT_SCRIPT_DONE = "init_done.txt";

    /**
     * Does nothing when targetDir already holds ready.txt. Otherwise an unmanaged environment
     * folder for this exact language, service and endpoint is linked directly, with no import.
     * Failing that, a managed import runs in AUTOMATION_SINGLE deployment mode with SPECIFIED spec
     * mode, and targetDir becomes a symbolic link to the returned cache version folder.
     */
    public void importEnvIfNeeded(CodeEnvModel.EnvLang envLang, String serviceId, String endpointId, File exportedEnvDir, File targetDir, File cacheBaseDir, boolean forceRebuildEnv) throws Exception {
        logger.info("Importing env " + envLang + " from " + exportedEnvDir + " to " + targetDir);

        // java.io.File.isFile follows symbolic links, so after an earlier run this checks
        // ready.txt inside the version folder that targetDir points to.
        if (childFile(targetDir, "ready.txt").isFile()) {
            logger.info("Already ready, nothing to do");
        } else {
            // The path is built from the lower-cased envLang name, serviceId and endpointId. For
            // example, PYTHON, "svc" and "ep" give the parts "unmanaged-code-envs", "python",
            // "svc", "ep".
            File unmanagedEnvPath = SpringUtils.getBean(LambdaContext.class).getFile("unmanaged-code-envs", envLang.toString().toLowerCase(), serviceId, endpointId);
            if (unmanagedEnvPath.isDirectory()) {
                logger.infoV("Env for %s %s %s is non-managed, only linking it", envLang, serviceId, endpointId);
                DKUFileUtils.forceCreateSymbolicLink(targetDir.toPath(), unmanagedEnvPath.toPath());
            } else {
                File targetVersionDir = importManagedEnv(envLang, exportedEnvDir, cacheBaseDir, forceRebuildEnv, CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);

                logger.infoV("Linking %s -> %s", targetDir, targetVersionDir);
                DKUFileUtils.forceCreateSymbolicLink(targetDir.toPath(), targetVersionDir.toPath());
            }
        }
    }
    /**
     * Returns the cache version folder for the environment, building it first when no reusable
     * version exists. Reuse needs ready.txt in the highest version. forceRebuildEnv always moves
     * to the next number, and older version folders are left in place. Any resources init script
     * still owed is run, and markManagedReady is called on the folder on every path, including
     * reuse.
     */
    public File importManagedEnv(CodeEnvModel.EnvLang envLang,  File exportedEnvDir, File cacheBaseDir, boolean forceRebuildEnv, CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
        LambdaServerConfig lsc = SpringUtils.getBean(LambdaContext.class).getConfigOrNull();
        LambdaServerConfig.APINodeCodeEnvsSettings envSettings = null;
        // Code env settings from the server config reach the import only when
        // preventOverrideFromImportedEnvs is set; otherwise null is passed on.
        if (lsc != null && lsc.codeEnvsSettings != null) {
            envSettings = lsc.codeEnvsSettings.preventOverrideFromImportedEnvs ? lsc.codeEnvsSettings : null;
        }

        // Identical specs give the same hash, so separate endpoints with the same environment
        // share one cache folder; specMode is part of what the hash is computed from.
        String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
        logger.info("Hash of the env to import is " + hash);

        File hashCacheRoot = new File(cacheBaseDir, hash);
        final boolean needsBuild;
        final String versionToUse;
        if (hashCacheRoot.isDirectory()) {
            logger.info("Hash cache root exists");
            // A result of -1 means no "v<number>" entry exists yet.
            long version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
            if (version == -1) {
                versionToUse = "v1";
                needsBuild = true;
            } else {
                // Example: with v1 and v2 present and v2/ready.txt existing, v2 is reused; with
                // forceRebuildEnv, or if v2 lacks ready.txt, v3 is built instead.
                if (forceRebuildEnv) {
                    versionToUse = "v" + (version + 1);
                    needsBuild = true;
                } else if (!new File(hashCacheRoot, "v" + version + "/ready.txt").isFile()) {
                    logger.warn("Version " + version + " does not have the ready marker, will rebuild");
                    versionToUse = "v" + (version + 1);
                    needsBuild = true;
                } else {
                    versionToUse = "v" + version;
                    needsBuild = false;
                }
            }
        } else {
            logger.info("No hash cache root");
            DKUFileUtils.mkdirs(hashCacheRoot);
            versionToUse = "v1";
            needsBuild = true;
        }
        logger.infoV("versionToUse=%s build=%s", versionToUse, needsBuild);

        File targetVersionDir = new File(hashCacheRoot, versionToUse);

        // The chosen version number can already exist when a previous build of the same number was
        // interrupted, so it is deleted recursively and recreated empty before importing.
        if (needsBuild) {
            // Delete the target version, as it may have been partially there
            if (targetVersionDir.exists()) {
                DKUFileUtils.forceDelete(targetVersionDir);
            }
            DKUFileUtils.mkdirs(targetVersionDir);
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            switch (envLang) {
                case PYTHON:
                    CodeEnvImportUtils.importPythonEnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, targetVersionDir, deploymentMode, specMode, logTailBuilder, envSettings);
                    // Called after the import and before the init script, so the folder is flagged
                    // not ready until markManagedReady runs at the end of this method.
                    CodeEnvImportUtils.markManagedNotReady(targetVersionDir);

                    // Runs inside the build branch so it can share that build's log tail. Once it
                    // succeeds, the marker makes the check below false, so the script is not run
                    // twice.
                    if (isResourceInitScriptRequired(envLang, deploymentMode, targetVersionDir)) {
                        runResourceInitScriptAndMarkDone(targetVersionDir, hash, logTailBuilder);
                    }
                    break;
                case R:
                    CodeEnvImportUtils.importREnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, targetVersionDir, deploymentMode, specMode, logTailBuilder, envSettings);
                    break;
            }
        }

        // Covers reused versions whose init script never completed, for example because it threw
        // on an earlier call after the environment itself was built.
        if (isResourceInitScriptRequired(envLang, deploymentMode, targetVersionDir)) {
            logger.infoV("Resource init script for code env in %s has not already been run, running it now", targetVersionDir.getAbsolutePath());
            // A fresh builder is needed here because the one from the build branch is scoped to
            // that branch.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
            runResourceInitScriptAndMarkDone(targetVersionDir, hash, logTailBuilder);
        }
        CodeEnvImportUtils.markManagedReady(targetVersionDir);
        return targetVersionDir;
    }

    /**
     * Resolves the desc, resources and env folders and the log file inside the version folder,
     * creates the log's parent directory, and runs the script with the spec hash. The done marker
     * is written only after the script call returns. If the script throws, no marker is written
     * and the next import retries it.
     */
    private static void runResourceInitScriptAndMarkDone(File targetVersionDir, String hash, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, InterruptedException {
        File descFolder = DKUFileUtils.getWithin(targetVersionDir, "desc");
        File resourcesFolder = DKUFileUtils.getWithin(targetVersionDir, "resources");
        File envRootFolder = DKUFileUtils.getWithin(targetVersionDir, "env");
        File log = DKUFileUtils.getWithin(targetVersionDir, "importPythonEnv.log");
        DKUFileUtils.mkdirsParent(log);
        PythonCodeEnvUtils.maybeRunResourcesInitScript(DSSAuthCtx.newNone(), hash, descFolder, envRootFolder, resourcesFolder, logTailBuilder, log, null);
        markResourceInitScriptDone(targetVersionDir);
    }

    /**
     * Checks whether the code environment requires its resources init script to be run on the APINode. R environments
     * and external conda environments do not have a resource init script.
     *
     * @param targetVersionDir the code environment to check
     * @return true if the the code env requires the resource init script to be run but it has not run yet
     * @throws IOException if the code env descriptor cannot be read
     */
    private static boolean isResourceInitScriptRequired(CodeEnvModel.EnvLang envLang, CodeEnvModel.CodeEnvDeploymentMode deploymentMode, File targetVersionDir) throws IOException {
        // The desc.json file is read only for a Python env that is not EXTERNAL_CONDA_NAMED and
        // has no done marker yet. The result is true only when both installCorePackages and
        // updateResourcesApiNode are set in that descriptor.
        if (CodeEnvModel.EnvLang.PYTHON.equals(envLang)
                && !CodeEnvModel.CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED.equals(deploymentMode)
                && ! isResourceInitScriptDone(targetVersionDir)) {
            File descFolder = DKUFileUtils.getWithin(targetVersionDir, "desc");
            CodeEnvModel.PythonEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(descFolder, "desc.json"), CodeEnvModel.PythonEnvDesc.class);
            return desc.installCorePackages && desc.updateResourcesApiNode;
        }
        return false;
    }

    private static boolean isResourceInitScriptDone(File targetVersionDir) {
        return new File(targetVersionDir, CODE_ENV_RESOURCE_INIT_SCRIPT_DONE).isFile();
    }

    private static void markResourceInitScriptDone(File targetVersionDir) throws IOException {
        DKUFileUtils.createIfNotExists(new File(targetVersionDir, CODE_ENV_RESOURCE_INIT_SCRIPT_DONE));
    }

    /**
     * For each endpoint in the service config that resolves to a named code env, this creates
     * endpoint-<id>/<folder name>-env-live under the service base folder. Inside it go symlinks
     * "env" and "desc" to the host node's folders, plus "resources" when present, and then
     * markManagedReady is called. Per-endpoint failures are logged and do not stop the loop. Only
     * a missing devLambdaServerSettings, or an exception type not caught below, ends the call
     * early.
     */
    public static void linkToHostNodeCodeEnvs(ServiceGenContext sc) throws IOException {
        LambdaContext lambdaContext = SpringUtils.getBean(LambdaContext.class);
        LambdaServerConfig.DevLambdaServerSettings devLambdaServerSettings = lambdaContext.getMandatoryConfig().devLambdaServerSettings;
        // Without these settings there is no host node type or project key to look up, so the
        // whole call fails before any endpoint is touched.
        if (null == devLambdaServerSettings) {
            throw new IllegalArgumentException("Dev lambda server settings not found in the server configuration");
        }
        ApplicationConfigurator.DSSNodeType hostNodeType = devLambdaServerSettings.hostNodeType;
        logger.infoV("Trying to link lambda dev server code environments to the %s node ones", hostNodeType.toString());
        for (LambdaEndpointConfig endpointConfig : sc.getConfig().endpoints) {
            logger.infoV("Checking if endpoint \"%s\" requires a code environment", endpointConfig.id);
            CodeEnvModel.UsedCodeEnvRef codeEnvRef;
            try {
                codeEnvRef = getCodeEnvRef(endpointConfig, sc);
            } catch (Exception e) {
                codeEnvRef = null;
                logger.warnV(e, "Error while trying the get the code environment for endpoint \"%s\". It will not be linked it to the starting node code environment and will be rebuilt.", endpointConfig.id);
            }
            // Endpoints with no code env, or a reference without a name, are left untouched.
            if (null != codeEnvRef && null != codeEnvRef.envName) {
                CodeEnvModel.EnvLang envLang = codeEnvRef.envLang;
                String envName = codeEnvRef.envName;
                String codeEnvProjectKey = getCodeEnvProjectKeyForHostLookup(endpointConfig, devLambdaServerSettings.projectKey);
                File targetDir = DKUFileUtils.getWithin(sc.getBaseFolder(), "endpoint-" + endpointConfig.id, envLang.getFolderName() + "-env-live");
                logger.infoV("Linking lambda dev server code env of \"%s\" endpoint to %s node %s code env \"%s\"", endpointConfig.id, hostNodeType.toString().toLowerCase() , envLang.getLanguageInfo(), envName);
                try {
                    // A null version is only left out of the log; it is still passed to the three
                    // folder lookups below.
                    String envVersion = CodeEnvResolutionService.getEnvVersionToUseForContainerImageLookup(envName, envLang, codeEnvProjectKey, hostNodeType);
                    if (envVersion != null) {
                        logger.infoV("Targeting code environment version \"%s\"", envVersion);
                    }

                    File hostNodeActualEnvDir = CodeEnvResolutionService.getActualEnvDir(envName, envLang, envVersion, hostNodeType);
                    File hostNodeEnvDescDir = CodeEnvResolutionService.getEnvDescDir(envName, envLang, envVersion, hostNodeType);
                    File hostNodeEnvResourcesDir = CodeEnvResolutionService.getEnvResourcesDir(envName, envLang, envVersion, hostNodeType);
                    logger.infoV("Looking for actual code environment in \"%s\" and code environment desc in \"%s\"", hostNodeActualEnvDir.getAbsolutePath(), hostNodeEnvDescDir.getAbsolutePath());
                    // The env and desc folders are both required, while resources is optional. If
                    // either required folder is missing, nothing is created for this endpoint.
                    if (hostNodeActualEnvDir.exists() && hostNodeEnvDescDir.exists()) {
                        DKUFileUtils.mkdirs(targetDir);
                        logger.infoV("Linking actual code environment to %s", hostNodeActualEnvDir.getAbsolutePath());
                        DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "env").toPath(), hostNodeActualEnvDir.toPath());
                        logger.infoV("Linking code environment desc to %s", hostNodeEnvDescDir.getAbsolutePath());
                        DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "desc").toPath(), hostNodeEnvDescDir.toPath());
                        if (hostNodeEnvResourcesDir.exists()) {
                            logger.infoV("Linking code environment resources to %s", hostNodeEnvResourcesDir.getAbsolutePath());
                            DKUFileUtils.forceCreateSymbolicLink(DKUFileUtils.getWithin(targetDir, "resources").toPath(), hostNodeEnvResourcesDir.toPath());
                        }
                        logger.infoV("Marking code environment of endpoint \"%s\" as ready", endpointConfig.id);
                        CodeEnvImportUtils.markManagedReady(targetDir);
                    } else {
                        logger.warnV("The %s code environment \"%s\" does not exist on the %s node or is incomplete. Code environment for endpoint %s will be rebuilt.", envLang.getLanguageInfo(), envName, hostNodeType.toString().toLowerCase(), endpointConfig.id);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    logger.warnV(e, "Unable to link %s code environment \"%s\" from project \"%s\" on %s node for endpoint \"%s\". It will be rebuilt.", envLang.getLanguageInfo(), envName, codeEnvProjectKey, hostNodeType.toString().toLowerCase(), endpointConfig.id);
                    cleanupPartiallyLinkedCodeEnv(targetDir, endpointConfig.id);
                }
            }

        }
        logger.infoV("Finished linking lambda dev server code environments to the %s node ones", hostNodeType.toString());

    }

    // Determines the project key to use when looking up code environments on the host node.
    // For prediction-type endpoints, the code env may be anchored to the model's own project,
    // which is not necessarily the prediction service project.
    private static String getCodeEnvProjectKeyForHostLookup(@Nonnull LambdaEndpointConfig endpointConfig, @Nonnull String defaultProjectKey) {
        // For the four prediction-style types with a modelId, the project key comes from
        // AnyLoc.resolveFull on that id. A null modelId, a parse failure, or any other endpoint
        // type returns defaultProjectKey.
        switch (endpointConfig.type) {
            case STD_PREDICTION:
            case STD_FORECAST:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
                PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) endpointConfig;
                if (predictionEndpointConfig.modelId != null) {
                    try {
                        return AnyLoc.resolveFull(predictionEndpointConfig.modelId).getProjectKey();
                    } catch (Exception e) {
                        logger.warnV(e, "Could not parse model id \"%s\" to resolve code env project key. Falling back to \"%s\".", predictionEndpointConfig.modelId, defaultProjectKey);
                        return defaultProjectKey;
                    }
                }
                return defaultProjectKey;
            default:
                return defaultProjectKey;
        }
    }

    // Removes a partially linked code env directory if linking failed midway,
    // so that the code env gets rebuilt.
    private static void cleanupPartiallyLinkedCodeEnv(@Nonnull File targetDir, @Nonnull String endpointId) {
        // A folder with ready.txt is kept, so an endpoint that was fully linked is never removed
        // by this method. A failed delete is only logged, so the caller's loop goes on.
        if (targetDir.exists() && !new File(targetDir, "ready.txt").isFile()) {
            try {
                DKUFileUtils.forceDelete(targetDir);
            } catch (IOException ioe) {
                logger.warnV(ioe, "Failed to cleanup partially linked code env directory for endpoint \"%s\": %s", endpointId, targetDir.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null for endpoint types without a code env, and for prediction models whose core
     * params have no executionParams. The returned reference may still hold a null envName, which
     * linkToHostNodeCodeEnvs checks for.
     */
    @Nullable
    public static CodeEnvModel.UsedCodeEnvRef getCodeEnvRef(@Nonnull LambdaEndpointConfig endpointConfig, ServiceGenContext sc) throws IOException {
        CodeEnvModel.UsedCodeEnvRef codeEnvRef;
        switch (endpointConfig.type) {
            case STD_PREDICTION:
            case STD_FORECAST:
            case STD_CAUSAL_PREDICTION:
            case STD_CLUSTERING:
                PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) endpointConfig;
                File modelFolder = sc.getModelFolder(predictionEndpointConfig.modelId);

                // An imported MLflow model takes precedence: when its info file exists, the Python
                // env named there is used and core_params.json is not read.
                File mlFlowModelVersionInfoFile = DKUFileUtils.getWithinFollowLink(modelFolder, "mlflow_imported_model.json");
                if (mlFlowModelVersionInfoFile.isFile()) {
                    MLFlowModelVersionInfo mlFlowModelVersionInfo = JSON.parseFile(mlFlowModelVersionInfoFile, MLFlowModelVersionInfo.class);
                    codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, mlFlowModelVersionInfo.pythonCodeEnvName);
                    break;
                }
                File coreParamsFile = DKUFileUtils.getWithinFollowLink(modelFolder, "core_params.json");
                ResolvedCoreParams coreParams = JSON.parseFile(coreParamsFile, ResolvedCoreParams.class);
                if (null == coreParams.executionParams) {
                    codeEnvRef = null;
                    break;
                }
                codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, coreParams.executionParams.envName);
                break;
            case CUSTOM_PREDICTION:
            case PY_FUNCTION:
            case CUSTOM_R_PREDICTION:
            case R_FUNCTION:
                // Custom code and function endpoints carry their own code env reference in the
                // endpoint config.
                EndpointConfigWithCodeEnv endpointConfigWithCodeEnv = (EndpointConfigWithCodeEnv) endpointConfig;
                codeEnvRef = endpointConfigWithCodeEnv.getCodeEnvRef();
                break;
            default:
                codeEnvRef = null;
                break;
        }
        return codeEnvRef;
    }

    /**
     * Picks a version folder the same way importManagedEnv does, minus the forced rebuild, but
     * records an already built environment from builtEnvDir instead of importing one. The caller's
     * specMode only affects the hash. Registration always uses ACTUAL, and no ready marker is set
     * here.
     */
    public File registerManagedEnv(CodeEnvModel.EnvLang envLang, File cacheBaseDir, File exportedEnvDir, File builtEnvDir, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
        String hash = new CodeEnvVersionChecker().getCodeEnvSpecHash(envLang, exportedEnvDir, specMode);
        logger.info("Hash of the env to import is " + hash);

        File hashCacheRoot = new File(cacheBaseDir, hash);
        final boolean needsLink;
        final String versionToUse;
        if (hashCacheRoot.isDirectory()) {
            logger.info("Hash cache root exists");
            long version = DKUFileUtils.highestFileNumber(hashCacheRoot, "v");
            if (version == -1) {
                versionToUse = "v1";
                needsLink = true;
            } else {
                if (!new File(hashCacheRoot, "v" + version + "/ready.txt").isFile()) {
                    logger.warn("Version " + version + " does not have the ready marker, will register");
                    versionToUse = "v" + (version + 1);
                    needsLink = true;
                } else {
                    versionToUse = "v" + version;
                    needsLink = false;
                }
            }
        } else {
            logger.info("No hash cache root");
            DKUFileUtils.mkdirs(hashCacheRoot);
            versionToUse = "v1";
            needsLink = true;
        }

        File targetVersionDir = new File(hashCacheRoot, versionToUse);

        if (needsLink) {
            // Delete the target version, as it may have been partially there
            Files.deleteIfExists(targetVersionDir.toPath());
            DKUFileUtils.mkdirs(targetVersionDir);

            switch (envLang) {
                case PYTHON:
                    // ACTUAL is passed in place of the caller's specMode for both languages.
                    CodeEnvImportUtils.registerPythonEnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, builtEnvDir, CodeEnvModel.EnvImportSpecificationMode.ACTUAL);
                    break;
                case R:
                    CodeEnvImportUtils.registerREnvInFolder(DSSAuthCtx.newNone(), targetVersionDir, exportedEnvDir, builtEnvDir, CodeEnvModel.EnvImportSpecificationMode.ACTUAL);
                    break;
            }
        }
        return targetVersionDir;
    }

    /**
     * Joins the parts with "/" under parent; for example, (dir, "a", "b") gives dir/a/b.
     */
    private File childFile(File parent, String ... chunks) {
        return new File(parent, StringUtils.join(chunks, "/"));
    }

    /**
     * Shared by static and instance methods, logging under the "dku.code-envs" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
