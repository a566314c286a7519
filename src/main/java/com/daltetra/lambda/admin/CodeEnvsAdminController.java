/*
 * Admin endpoints that drive CodeEnvsService's global code env cache: import a code env from an
 * archive directory, register an already built env, and remove unused cached envs. Each handler
 * checks admin rights first. Import and register also refuse with UnsupportedOperationException
 * unless the apinode_codeenvs_global_cache feature flag is on, while cleaning runs without that
 * check. AuditedCall annotations name request parameters as placeholders so they appear in each
 * audit message. The static logger records the start and result of imports and registrations.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.codeenvs.CodeEnvsService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class CodeEnvsAdminController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;
    @Autowired
    private CodeEnvsService codeEnvsService;

    /**
     * The ${...} entries refer to this handler's request parameters, so fileDir and language are
     * recorded with the audit message.
     */
    @AuditedCall({"msgType", "api-codeenvs-import",
                    "fileDir", "${fileDir}",
                    "language", "${language}"
            })
    @RequestMapping(value = "/admin/api/cached-code-envs", method = RequestMethod.POST)
    public void createCodeEnv(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String fileDir,
            @RequestParam String language) throws Exception {
        authService.checkAdmin(req);

        // Checked after authorization, so a non-admin caller gets the auth failure even when the
        // flag is off. The exception aborts before the service is touched.
        if (!FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache not enabled, not creating the code env");
            throw new UnsupportedOperationException("Global cache not enabled");
        }
        logger.infoV("Creating the %s code env from archive %s in global cache", language, fileDir);
        // Returns the directory the env was created in, which is used only in the log line below;
        // the response itself is a plain OK.
        File codeEnvDir = codeEnvsService.createCodeEnv(fileDir, language);
        logger.infoV("Code env %s from archive %s created in global cache dir %s", language, fileDir, codeEnvDir.getAbsolutePath());
        writeSimpleOK(resp);
    }

    @AuditedCall({"msgType", "api-codeenvs-register",
                    "exportedEnvDir", "${exportedEnvDir}",
                    "builtEnvDir", "${builtEnvDir}",
                    "language", "${language}"
            })
    @RequestMapping(value = "/admin/api/register-global-code-env", method = RequestMethod.POST)
    public void registerCodeEnv(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String exportedEnvDir,
            @RequestParam String builtEnvDir,
            @RequestParam String language) throws Exception {
        authService.checkAdmin(req);

        if (!FeatureFlags.isEnabled("apinode_codeenvs_global_cache")) {
            logger.info("Global cache not enabled, not creating the code env");
            throw new UnsupportedOperationException("Global cache not enabled");
        }
        logger.infoV("Registering the %s code env whose exported desc is in %s and built directory is %s", language, exportedEnvDir, builtEnvDir);
        // Argument order differs from the request signature: language comes first, then the
        // exported description directory, then the built directory.
        File codeEnvDir = this.codeEnvsService.registerCodeEnv(language, exportedEnvDir, builtEnvDir);
        logger.infoV("%s code env with desc in %s available in %s registered as %s", language, exportedEnvDir, builtEnvDir, codeEnvDir);
        writeSimpleOK(resp);
    }


    @AuditedCall({"msgType", "api-codeenvs-clean-cache"})
    @RequestMapping(value = "/admin/api/cached-code-envs", method = RequestMethod.DELETE)
    public void cleanCodeEnvCache(
            HttpServletRequest req,
            HttpServletResponse resp) throws IOException, DKUSecurityException {
        authService.checkAdmin(req);
        // Whatever cleanUnused returns is serialized as the response body.
        writeJSON(resp, codeEnvsService.cleanUnused());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}
