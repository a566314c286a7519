/*
 * Prepares code envs for the endpoints of a generation and manages the env caches under the home
 * folder. prepareCodeEnv works out an endpoint's env reference. On a dev server it may first link
 * host envs, and then it has APINodeCodeEnvImporter build or reuse the env in the cache and link
 * it into the endpoint's folder. createCodeEnv and registerCodeEnv always fill the global cache,
 * while prepareCodeEnv picks its cache from the feature flag at each call. cleanUnused finds the
 * real paths that mounted endpoints link to and deletes every other version folder in both caches.
 */
package com.daltetra.lambda.codeenvs;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.code.APINodeCodeEnvImporter;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.services.ServicesService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Code envs of the API node. A generation bundles the exported envs that its endpoints name under
 * code-envs/&lt;python|R&gt;/&lt;envName&gt;/; they are built into code-envs-cache/, or into
 * global-code-envs-cache/ when the apinode_codeenvs_global_cache feature flag is on, and linked as
 * each endpoint's python-env-live or R-env-live.
 */
public class CodeEnvsService {
    /**
     * Checked again on every call through getCacheDir, so turning the flag on or off affects only
     * generations prepared after the change.
     */
    public static final String GLOBAL_CACHE_FLAG = "apinode_codeenvs_global_cache";

    @Autowired
    private LambdaContext lambdaContext;

    public static class CleanResult {
        public List<String> removed = new ArrayList<>();
    }

    /**
     * Gives an endpoint of a generation being mounted its code env: on a dev server, the host
     * node's env when it has one; else the unmanaged env, or the bundled env built into the cache.
     */
    public void prepareCodeEnv(ServiceGenContext sc, LambdaEndpointConfig ep, boolean forceRebuildEnv) throws Exception {
        CodeEnvModel.UsedCodeEnvRef ref;
        try {
            ref = APINodeCodeEnvImporter.getCodeEnvRef(ep, sc);
        } catch (Exception e) {
            // As when linking to a host node: an endpoint whose env can't be told runs without one.
            logger.warnV(e, "Cannot tell the code env of endpoint %s, it runs without one", ep.id);
            return;
        }
        // Endpoints that do not name an env get nothing here and no live folder.
        if (ref == null || ref.envName == null) {
            return;
        }
        String folder = ref.envLang.getFolderName();
        // The live path is <generation>/endpoint-<id>/<folder>-env-live; cleanUnused looks for the
        // same names.
        File targetDir = DKUFileUtils.getWithin(sc.getBaseFolder(), "endpoint-" + ep.id, folder + "-env-live");
        // The host link covers every endpoint of the generation, so it runs again only for an
        // endpoint that it did not link.
        if (lambdaContext.getMandatoryConfig().devLambdaServerSettings != null && !new File(targetDir, "ready.txt").isFile()) {
            APINodeCodeEnvImporter.linkToHostNodeCodeEnvs(sc);
        }
        File exportedEnvDir = DKUFileUtils.getWithin(sc.getBaseFolder(), "code-envs", folder, ref.envName);
        // Only the parent folder endpoint-<id> is created; the importer creates the live folder
        // itself.
        DKUFileUtils.mkdirsParent(targetDir);
        // The exported env under code-envs/ is the build source; forceRebuildEnv is passed on so
        // that an existing cached version can be built again.
        new APINodeCodeEnvImporter().importEnvIfNeeded(ref.envLang, sc.getServiceId(), ep.id, exportedEnvDir, targetDir, getCacheDir(), forceRebuildEnv);
    }

    /** Imports an exported env, a folder or a zip of one, into the global cache. */
    public File createCodeEnv(String fileDir, String language) throws Exception {
        File exported = new File(fileDir);
        // A folder is imported in place; anything else is opened as a zip archive.
        if (exported.isDirectory()) {
            return importIntoGlobalCache(parseLang(language), exported);
        }
        // Both resources close when the block ends, which removes the extracted temporary folder
        // after the import has returned.
        try (InputStream in = Files.newInputStream(exported.toPath());
             AutoDelete extracted = DSSTempUtils.getTempFolder("code-env-import", SecretKeyGenerator.generate(16))) {
            DKUFileUtils.unzipInputStream(extracted, in);
            return importIntoGlobalCache(parseLang(language), extracted);
        }
    }

    private File importIntoGlobalCache(CodeEnvModel.EnvLang lang, File exportedEnvDir) throws Exception {
        // Always uses global-code-envs-cache, whatever the feature flag says.
        return new APINodeCodeEnvImporter().importManagedEnv(lang, exportedEnvDir, lambdaContext.getFile("global-code-envs-cache"), false,
                CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_SINGLE, CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
    }

    /** Registers an env already built in builtEnvDir (a venv, or an R library) under the hash of its exported desc. */
    public File registerCodeEnv(String language, String exportedEnvDir, String builtEnvDir) throws Exception {
        return new APINodeCodeEnvImporter().registerManagedEnv(parseLang(language), lambdaContext.getFile("global-code-envs-cache"),
                new File(exportedEnvDir), new File(builtEnvDir), CodeEnvModel.EnvImportSpecificationMode.SPECIFIED);
    }

    /** Removes the cached env versions that no endpoint of a mounted generation links to. */
    public CleanResult cleanUnused() throws IOException {
        // Looked up here: the services, which mount generations through this bean, are built after it.
        ServicesService servicesService = SpringUtils.getBean(ServicesService.class);
        Set<Path> used = new HashSet<>();
        for (ServicesService.ServiceSummaryState s : servicesService.listServices()) {
            for (ServicesService.GenerationInfo gen : servicesService.getGenerations(s.serviceId)) {
                // Envs used only by generations that are not mounted count as unused and are
                // deleted below.
                if (!gen.mounted) {
                    continue;
                }
                // listFiles returns null when the generation folder is missing, which the next
                // loop treats as no endpoints.
                File[] endpoints = lambdaContext.getFile("services", s.serviceId, "gens", gen.generationId).listFiles(f -> f.getName().startsWith("endpoint-"));
                for (File ep : endpoints == null ? new File[0] : endpoints) {
                    for (CodeEnvModel.EnvLang lang : CodeEnvModel.EnvLang.values()) {
                        File live = new File(ep, lang.getFolderName() + "-env-live");
                        if (live.exists()) {
                            // toRealPath follows the live link, so the set holds the real cache
                            // version folders that the loop below compares against.
                            used.add(live.toPath().toRealPath());
                        }
                    }
                }
            }
        }
        CleanResult result = new CleanResult();
        // Both caches are cleaned, whichever one the feature flag currently selects.
        for (String cache : new String[]{"code-envs-cache", "global-code-envs-cache"}) {
            File[] hashDirs = lambdaContext.getFile(cache).listFiles(File::isDirectory);
            for (File hashDir : hashDirs == null ? new File[0] : hashDirs) {
                File[] versions = hashDir.listFiles();
                for (File version : versions == null ? new File[0] : versions) {
                    if (!used.contains(version.toPath().toRealPath())) {
                        logger.infoV("Removing unused code env %s", version);
                        // A registered env only links to its built env, which stays.
                        DKUFileUtils.forceDelete(version);
                        result.removed.add(version.getAbsolutePath());
                    }
                }
                // A hash folder is deleted once it has no versions left; one that still has a used
                // version stays.
                String[] left = hashDir.list();
                if (left != null && left.length == 0) {
                    Files.delete(hashDir.toPath());
                }
            }
        }
        return result;
    }

    private File getCacheDir() {
        // Selects the cache folder from the flag's current value, not a value saved when the
        // generation was built.
        return lambdaContext.getFile(FeatureFlags.isEnabled(GLOBAL_CACHE_FLAG) ? "global-code-envs-cache" : "code-envs-cache");
    }

    private static CodeEnvModel.EnvLang parseLang(String language) {
        // Upper-cases the name in the root locale, so the result does not depend on the JVM
        // locale; a name that matches no EnvLang makes valueOf throw IllegalArgumentException.
        return CodeEnvModel.EnvLang.valueOf(language.toUpperCase(Locale.ROOT));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
