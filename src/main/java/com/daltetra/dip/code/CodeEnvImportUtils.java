/*
 * Builds a code env version from an exported env. Both languages first copy desc/ and resources/
 * into the version folder. Python then creates a venv with the interpreter named in desc.json and
 * pip-installs the package list. R instead installs its package list into a library folder with
 * Rscript. Registration links env/ to an env built elsewhere and writes the ready marker at once.
 * Every external command goes through run, which appends its output to a log in the version folder
 * and turns a non-zero exit into an IOException carrying the log's last lines.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds and registers code env versions. A version folder holds desc/ (copied from the exported
 * env), resources/, and env/ (a Python venv, or the R library where an R env's packages go); ready.txt
 * marks it usable.
 */
public class CodeEnvImportUtils {
    /**
     * Its presence alone marks the version usable; the file's content is not read here.
     */
    public static final String READY_MARKER = "ready.txt";

    /** desc/spec/requirements.txt for Python, desc/spec/packages.txt for R (actual/ in ACTUAL mode). */
    public static File getPackagesFile(CodeEnvModel.EnvLang envLang, File envDir, CodeEnvModel.EnvImportSpecificationMode specMode) {
        String name = envLang == CodeEnvModel.EnvLang.PYTHON ? "requirements.txt" : "packages.txt";
        // Example: Python with folder name "spec" gives envDir/desc/spec/requirements.txt.
        return new File(envDir, "desc/" + specMode.getFolderName() + "/" + name);
    }

    public static void importPythonEnvInFolder(DSSAuthCtx authCtx, File targetFolder, File exportedEnvDir, File envFolder,
                                               CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode,
                                               DKUtils.SmartLogTailBuilder logTailBuilder, LambdaServerConfig.APINodeCodeEnvsSettings settings) throws Exception {
        // Runs first, so an export without desc/desc.json fails before any process starts.
        // desc.json is then read from the copy.
        copyDescAndResources(targetFolder, exportedEnvDir);
        CodeEnvModel.PythonEnvDesc desc = JSON.parseFile(new File(targetFolder, "desc/desc.json"), CodeEnvModel.PythonEnvDesc.class);
        File log = new File(targetFolder, "importPythonEnv.log");
        File env = new File(envFolder, "env");
        // The venv goes under envFolder, while the log stays in targetFolder. A failed venv stops
        // the import before pip runs.
        run(log, new ProcessBuilder(getPythonInterpreter(desc), "-m", "venv", env.getAbsolutePath()));
        // Read from the export, not the copy; both hold the same desc content.
        File packages = getPackagesFile(CodeEnvModel.EnvLang.PYTHON, exportedEnvDir, specMode);
        if (!readPackages(packages).isEmpty()) {
            // Uses the venv's own bin/python, so packages land in the new env. The step is skipped
            // when the list has no package lines.
            run(log, new ProcessBuilder(new File(env, "bin/python").getAbsolutePath(), "-m", "pip", "install", "--disable-pip-version-check", "-r", packages.getAbsolutePath()));
        }
    }

    public static void importREnvInFolder(DSSAuthCtx authCtx, File targetFolder, File exportedEnvDir, File envFolder,
                                          CodeEnvModel.CodeEnvDeploymentMode deploymentMode, CodeEnvModel.EnvImportSpecificationMode specMode,
                                          DKUtils.SmartLogTailBuilder logTailBuilder, LambdaServerConfig.APINodeCodeEnvsSettings settings) throws Exception {
        copyDescAndResources(targetFolder, exportedEnvDir);
        File lib = new File(envFolder, "env");
        // The library folder is created even with no packages, so env/ always exists after an R
        // import.
        DKUFileUtils.mkdirs(lib);
        List<String> packages = readPackages(getPackagesFile(CodeEnvModel.EnvLang.R, exportedEnvDir, specMode));
        if (!packages.isEmpty()) {
            // commandArgs(TRUE) gives the trailing arguments: a[1] is the library path and a[-1]
            // the packages. With lib then pkgA and pkgB, both install into lib. warn = 2 turns
            // install warnings, such as an unavailable package, into errors, so Rscript exits
            // non-zero and run throws.
            List<String> cmd = new ArrayList<>(List.of("Rscript", "-e", "options(warn = 2); a <- commandArgs(TRUE); install.packages(a[-1], lib = a[1])", lib.getAbsolutePath()));
            cmd.addAll(packages);
            run(new File(targetFolder, "importREnv.log"), new ProcessBuilder(cmd));
        }
    }

    public static void registerPythonEnvInFolder(DSSAuthCtx authCtx, File targetVersionDir, File exportedEnvDir, File builtEnvDir,
                                                 CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
        register(targetVersionDir, exportedEnvDir, builtEnvDir);
    }

    public static void registerREnvInFolder(DSSAuthCtx authCtx, File targetVersionDir, File exportedEnvDir, File builtEnvDir,
                                            CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
        register(targetVersionDir, exportedEnvDir, builtEnvDir);
    }

    /** The built env is linked, not copied; registration needs no build, so the version is ready at once. */
    private static void register(File targetVersionDir, File exportedEnvDir, File builtEnvDir) throws IOException {
        // Checked before anything is copied, so a missing build leaves the version folder
        // untouched.
        if (!builtEnvDir.isDirectory()) {
            throw new IllegalArgumentException("Built env directory does not exist: " + builtEnvDir);
        }
        copyDescAndResources(targetVersionDir, exportedEnvDir);
        // The target is made absolute, because a relative link target would resolve against the
        // link's own folder.
        DKUFileUtils.forceCreateSymbolicLink(new File(targetVersionDir, "env").toPath(), builtEnvDir.getAbsoluteFile().toPath());
        markManagedReady(targetVersionDir);
    }

    public static void markManagedNotReady(File dir) throws IOException {
        // deleteIfExists makes this a no-op on a folder that was never marked.
        Files.deleteIfExists(new File(dir, READY_MARKER).toPath());
    }

    public static void markManagedReady(File dir) throws IOException {
        // createIfNotExists makes repeated marking harmless.
        DKUFileUtils.createIfNotExists(new File(dir, READY_MARKER));
    }

    /** Interpreter named by the desc, e.g. PYTHON311 -> python3.11; else DKUPYTHONBIN or python3. */
    private static String getPythonInterpreter(CodeEnvModel.PythonEnvDesc desc) {
        // Requires a digit after PYTHON, then one or more digits. The first digit is the major
        // version and the rest the minor: "PYTHON36" gives python3.6.
        if (desc.pythonInterpreter != null && desc.pythonInterpreter.matches("PYTHON\\d\\d+")) {
            return "python" + desc.pythonInterpreter.charAt(6) + "." + desc.pythonInterpreter.substring(7);
        }
        String machinePython = System.getenv("DKUPYTHONBIN");
        // The value chosen here is only used as a command name, found on the PATH unless it is
        // absolute.
        return machinePython != null ? machinePython : "python3";
    }

    private static List<String> readPackages(File f) throws IOException {
        if (!f.isFile()) {
            // A missing file counts as no packages, so callers skip the install step.
            return List.of();
        }
        // Lines are trimmed before filtering, so "  # note" and blank lines drop out. A package
        // line with a trailing comment is kept as written.
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
    }

    private static void copyDescAndResources(File targetFolder, File exportedEnvDir) throws IOException {
        File desc = new File(exportedEnvDir, "desc");
        if (!new File(desc, "desc.json").isFile()) {
            throw new IllegalArgumentException("Not an exported code env (no desc/desc.json): " + exportedEnvDir);
        }
        // Copied whole, so desc.json and the spec folders travel together into the version folder.
        DKUFileUtils.copyDir(desc.toPath(), new File(targetFolder, "desc").toPath());
        File resources = new File(exportedEnvDir, "resources");
        if (resources.isDirectory()) {
            DKUFileUtils.copyDir(resources.toPath(), new File(targetFolder, "resources").toPath());
        } else {
            // resources/ always exists in the version folder, even when the export has none.
            DKUFileUtils.mkdirs(new File(targetFolder, "resources"));
        }
    }

    /** Runs a command with its output appended to the log; a failure carries the log's tail. */
    static void run(File log, ProcessBuilder command) throws IOException, InterruptedException {
        List<String> cmd = command.command();
        logger.infoV("Running %s", String.join(" ", cmd));
        // stderr is merged into stdout, and the output is appended. The venv and pip runs of one
        // import therefore share a single log with earlier output kept.
        Process p = command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Blocks with no timeout until the process exits.
        int rc = p.waitFor();
        if (rc != 0) {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            String tail = String.join("\n", lines.subList(Math.max(0, lines.size() - 20), lines.size()));
            throw new IOException("Command " + cmd.get(0) + " failed with code " + rc + ":\n" + tail);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
