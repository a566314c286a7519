/*
 * Computes a short fingerprint of an exported env so that imports can be compared. It is a SHA-256
 * over the language and spec mode, followed by the name and bytes of desc.json and of the package
 * list that CodeEnvImportUtils picks for that mode.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Hashes what an import of an exported env depends on: its language, the spec mode, desc/desc.json
 * and the package list of that spec mode.
 */
public class CodeEnvVersionChecker {
    public String getCodeEnvSpecHash(CodeEnvModel.EnvLang envLang, File exportedEnvDir, CodeEnvModel.EnvImportSpecificationMode specMode) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Language and mode go first, so the same files hashed for SPECIFIED and for ACTUAL still
        // give different hashes.
        md.update((envLang + "\n" + specMode + "\n").getBytes(StandardCharsets.UTF_8));
        File desc = new File(exportedEnvDir, "desc");
        for (File f : new File[]{new File(desc, "desc.json"), CodeEnvImportUtils.getPackagesFile(envLang, exportedEnvDir, specMode)}) {
            // A missing file contributes only its name, so its absence changes the hash instead of
            // raising an error.
            md.update((f.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            if (f.isFile()) {
                md.update(Files.readAllBytes(f.toPath()));
            }
        }
        // Keeps the first 16 hex digits, which is 64 of the 256 bits.
        return HexFormat.of().formatHex(md.digest()).substring(0, 16);
    }
}
