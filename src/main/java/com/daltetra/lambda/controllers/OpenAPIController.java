/*
 * Streams a service's OpenAPI document as JSON after checking the caller's access to that service.
 * The file is located through the OpenAPI service, and a missing file yields a 404 rather than an
 * error.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.LambdaOpenAPIService;
import com.daltetra.lambda.services.ServicesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class OpenAPIController extends LambdaAPIControllerBase {

    @Autowired private ServicesService serviceService;
    @Autowired private AuthVerificationService authService;
    @Autowired private LambdaOpenAPIService lambdaOpenAPIService;

    @RequestMapping(value ="/public/api/v1/{serviceId}/swagger", method = RequestMethod.GET, produces = "application/json")
    public void serveSwagger(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        try (ACNDC c1 = ErrorContext.pushWithNDC("svc:"+serviceId)) {
            logger.trace(() -> "Got swagger file request for service " + serviceId);
            // Auth is checked against the service's config before the document file is looked up.
            authService.checkAuth(serviceId, serviceService.getServiceManagerCheck(serviceId).getConfig(), req);
            File openAPIDocFile = lambdaOpenAPIService.getOpenAPIDocFileOrNull_Check(serviceId);
            // A null from the lookup means the service has no document. The early return keeps the
            // stream code from opening a null File.
            if (openAPIDocFile == null) {
                send404("Documentation file not found", resp);
                return;
            }
            InputStream inputStream = new FileInputStream(openAPIDocFile);
            // The MIME type comes from the fixed json extension, not from the file's own name,
            // though that name is still passed along.
            writeStream(resp, inputStream, MimeTypeUtils.fromExtension("json").mimeType, openAPIDocFile.getName());
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.openapi.controller");
}
