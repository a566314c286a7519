/*
 * Plain types for code envs. EnvLang maps each language to the folder name that
 * CodeEnvResolutionService uses to build paths under code-envs. EnvImportSpecificationMode picks
 * the spec or actual subfolder of an exported env's desc. The desc classes mirror JSON files of an
 * exported env, with public fields. CodeEnvResourcesEnvVariables turns its relative paths into
 * absolute ones once the env's resources folder is known.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Types describing code envs: their language, how they are deployed and imported, and what their
 * exported desc holds.
 */
public class CodeEnvModel {
    /**
     * Each constant carries two strings: the folder name used in paths and a label for display.
     * Python's folder name is lower case, while R uses "R" for both.
     */
    public enum EnvLang {
        PYTHON("python", "Python"),
        R("R", "R");

        private final String folderName;
        private final String languageInfo;

        EnvLang(String folderName, String languageInfo) {
            this.folderName = folderName;
            this.languageInfo = languageInfo;
        }

        /** Prefix of the endpoint's "-env-live" link and folder name in a generation's code-envs. */
        public String getFolderName() {
            return folderName;
        }

        public String getLanguageInfo() {
            return languageInfo;
        }
    }

    public enum CodeEnvDeploymentMode {
        AUTOMATION_SINGLE,
        EXTERNAL_CONDA_NAMED
    }

    /** Which package list of an exported env is installed: desc/spec (as asked) or desc/actual (as built). */
    public enum EnvImportSpecificationMode {
        SPECIFIED,
        ACTUAL;

        public String getFolderName() {
            // Anything but SPECIFIED maps to "actual".
            return this == SPECIFIED ? "spec" : "actual";
        }
    }

    /** desc/desc.json of an exported Python env. */
    public static class PythonEnvDesc {
        /** Like "PYTHON311" (python3.11); null means the machine's Python. */
        public String pythonInterpreter;
        public boolean installCorePackages;
        public boolean updateResourcesApiNode;
    }

    /**
     * Names an env by language and name; both fields are public and can be reassigned.
     */
    public static class UsedCodeEnvRef {
        public CodeEnvModel.EnvLang envLang;
        public String envName;

        public UsedCodeEnvRef(CodeEnvModel.EnvLang envLang, String envName) {
            this.envLang = envLang;
            this.envName = envName;
        }
    }

    /**
     * desc/actual/resources_env.json: environment variables for the kernels, each a path relative
     * to the env's resources folder.
     */
    public static class CodeEnvResourcesEnvVariables {
        public Map<String, String> variables = new HashMap<>();

        /**
         * Builds a new map and leaves variables unchanged, so it can be called for any resources
         * folder. For example, {"X": "data/a"} with folder /r gives {"X": "/r/data/a"}. A relative
         * resourcesFolder is resolved against the working directory by getAbsolutePath.
         */
        public Map<String, String> resolve(File resourcesFolder) {
            Map<String, String> ret = new HashMap<>();
            variables.forEach((k, v) -> ret.put(k, new File(resourcesFolder, v).getAbsolutePath()));
            return ret;
        }
    }
}
