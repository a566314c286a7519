/*
 * Admin endpoints that import a model into ModelCacheService from a zip archive on the server's
 * file system, and clear that cache. Import opens the archive at the given path and unzips it into
 * a new temporary folder. The cache service then imports from that folder, filling a result object
 * that is returned as JSON. Both handlers check admin rights before touching the cache.
 */
package com.daltetra.lambda.admin;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.auth.ApiNodeAuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ModelCacheAdminController extends LambdaAPIControllerBase {
    @Autowired
    private ApiNodeAuthVerificationService authService;
    @Autowired
    private ModelCacheService modelCacheService;

    @AuditedCall({"msgType", "api-model-cache-import",
            "modelArchivePath", "${modelArchivePath}"
        })
    @RequestMapping(value = "/admin/api/model-cache", method = RequestMethod.POST)
    public void importModel(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestParam String modelArchivePath
    ) throws Exception {
        authService.checkAdmin(req);

        logger.infoV("Importing model from the %s archive in model cache", modelArchivePath);
        // Created before the try block so it is still in scope after the resources are closed and
        // can be written as the response.
        ModelCacheService.ModelImportResult importResult = new ModelCacheService.ModelImportResult();
        // The archive stream and the temporary folder are both resources of this block. They are
        // closed when it ends, whether importModel returns or throws.
        try(InputStream modelArchiveInputStream = Files.newInputStream(Paths.get(modelArchivePath));
            AutoDelete extractedModel = DSSTempUtils.getTempFolder("model-import", SecretKeyGenerator.generate(16))
        ) {
            logger.info("Extracting archive to: " + extractedModel.getAbsolutePath());
            DKUFileUtils.unzipInputStream(extractedModel, modelArchiveInputStream);
            // The extracted folder is passed as the import source, with an auth context from
            // DSSAuthCtx.newNone().
            modelCacheService.importModel(DSSAuthCtx.newNone(), extractedModel, importResult);
        }
        writeJSON(resp, importResult);
    }

    @AuditedCall({"msgType", "api-model-cache-clear"})
    @RequestMapping(value = "/admin/api/model-cache", method = RequestMethod.DELETE)
    public void clearCache(
        HttpServletRequest req,
        HttpServletResponse resp
    ) throws Exception {
        authService.checkAdmin(req);

        logger.infoV("Clearing model cache");
        modelCacheService.clear();
        writeSimpleOK(resp);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.admin.api");
}
