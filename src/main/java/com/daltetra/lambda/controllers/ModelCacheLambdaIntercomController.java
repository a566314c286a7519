/*
 * Exposes the local model cache over internal HTTP calls. These calls resolve a model key to its
 * local path, its base model key or its metadata, or trigger a download. Each route first requires
 * the internal API secret on the request, then delegates to the model cache service; routes that
 * take an auth context get an empty one.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.analysis.ml.hf.ModelCacheService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.lambda.auth.LambdaIntercomApiSecretAuthService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ModelCacheLambdaIntercomController extends LambdaAPIControllerBase {

    @Autowired private ModelCacheService modelCacheService;
    @Autowired private LambdaIntercomApiSecretAuthService authService;

    /**
     * Wraps the path in an object whose only field is modelPath, so the reply is not a bare
     * string.
     */
    public static class LocalModelInfo {
        public final String modelPath;
        LocalModelInfo(String modelPath) {
            this.modelPath = modelPath;
        }
    }

    @RequestMapping(value = "lambda-intercom/ml/hf/model/local-path", produces = "application/json", method = RequestMethod.GET)
    public void getModelLocalPath(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey) throws Exception {
        authService.failIfNoInternalApiSecret(req);
        writeJSON(resp, new LocalModelInfo(modelCacheService.getLocalModelPath(modelKey)));
    }

    @RequestMapping(value = "lambda-intercom/ml/hf/model/base-model-key", produces = "application/json", method = RequestMethod.GET)
    public void getBaseModelKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey) throws Exception {
        authService.failIfNoInternalApiSecret(req);
        // Unlike the local path route, the base model key is written as returned, without a
        // wrapper object.
        writeJSON(resp, modelCacheService.getBaseModelKey(modelKey));
    }

    @RequestMapping(value = "lambda-intercom/ml/hf/download-model", method = RequestMethod.POST)
    public void downloadModel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey, @RequestParam(required = false) String connectionName) throws Exception {
        authService.failIfNoInternalApiSecret(req);
        // connectionName is optional and may be null here. Nothing is written to the response
        // body.
        modelCacheService.downloadModelIfNeeded(modelKey, DSSAuthCtx.newNone(), connectionName);
    }

    @RequestMapping(value = "lambda-intercom/ml/hf/model/metadata", produces = "application/json", method = RequestMethod.GET)
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp, @RequestParam String modelKey, @RequestParam(required = false) String connectionName) throws Exception {
        authService.failIfNoInternalApiSecret(req);
        // Uses the same empty auth context and optional connection name as the download route.
        writeJSON(resp, modelCacheService.getModelMetadata_Check(modelKey, DSSAuthCtx.newNone(), connectionName));
    }

}
