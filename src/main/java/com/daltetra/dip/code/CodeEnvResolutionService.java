/*
 * Builds paths into the host node's code-envs tree from the DKU_HOST_NODE_DATADIR environment
 * variable. getEnvRoot reads it on every call, so each public method fails with
 * IllegalArgumentException when it is unset or blank. The dir getters resolve env, desc or
 * resources within an env root, optionally under a version folder.
 * getEnvVersionToUseForContainerImageLookup supplies that version by scanning the unversioned
 * root.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Finds the code envs of the node that hosts a dev server. That node's data dir is given by the
 * DKU_HOST_NODE_DATADIR environment variable; its envs are under
 * code-envs/&lt;python|R&gt;/&lt;envName&gt;/[&lt;version&gt;/]{env,desc,resources}.
 */
@Service
public class CodeEnvResolutionService {
    /** The highest v&lt;N&gt; folder of a versioned env, or null for an env without versions. */
    public static String getEnvVersionToUseForContainerImageLookup(String envName, CodeEnvModel.EnvLang envLang, String projectKey,
                                                                   ApplicationConfigurator.DSSNodeType nodeType) throws IOException {
        // -1 from highestFileNumber means there is no version folder, and the env is treated as
        // unversioned. Otherwise, with v1 and v3 present, the result is "v3".
        long version = DKUFileUtils.highestFileNumber(getEnvRoot(envName, envLang, null), "v");
        return version == -1 ? null : "v" + version;
    }

    public static File getActualEnvDir(String envName, CodeEnvModel.EnvLang envLang, String envVersion, ApplicationConfigurator.DSSNodeType nodeType) throws IOException {
        return DKUFileUtils.getWithin(getEnvRoot(envName, envLang, envVersion), "env");
    }

    public static File getEnvDescDir(String envName, CodeEnvModel.EnvLang envLang, String envVersion, ApplicationConfigurator.DSSNodeType nodeType) throws IOException {
        return DKUFileUtils.getWithin(getEnvRoot(envName, envLang, envVersion), "desc");
    }

    public static File getEnvResourcesDir(String envName, CodeEnvModel.EnvLang envLang, String envVersion, ApplicationConfigurator.DSSNodeType nodeType) throws IOException {
        return DKUFileUtils.getWithin(getEnvRoot(envName, envLang, envVersion), "resources");
    }

    private static File getEnvRoot(String envName, CodeEnvModel.EnvLang envLang, String envVersion) throws IOException {
        // A blank value counts as unset, so a value of only spaces fails here instead of yielding
        // a path relative to the working directory.
        String dataDir = System.getenv("DKU_HOST_NODE_DATADIR");
        if (StringUtils.isBlank(dataDir)) {
            throw new IllegalArgumentException("DKU_HOST_NODE_DATADIR is not set, cannot find the host node code envs");
        }
        // The layout is <dataDir>/code-envs/<python|R>/<envName>. The language folder comes from
        // EnvLang.getFolderName, so R envs sit in a folder named with a capital R.
        File envRoot = DKUFileUtils.getWithin(new File(dataDir), "code-envs", envLang.getFolderName(), envName);
        // A null version keeps the unversioned root, which matches the null that the version
        // lookup returns for an env with no v folders; "v3" gives <envName>/v3.
        return envVersion == null ? envRoot : DKUFileUtils.getWithin(envRoot, envVersion);
    }
}
