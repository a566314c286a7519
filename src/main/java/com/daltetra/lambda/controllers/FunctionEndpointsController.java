/*
 * Runs a function endpoint for a service over GET or POST and writes its result, either as JSON or
 * as a custom HTTP response produced by a Python function. run builds a JSON input object from the
 * POST body or the query parameters, checks auth, acquires the endpoint, calls runAndLog, and
 * releases the endpoint in a finally block. For custom responses, the function's response string
 * is parsed into a status, headers and a body. writeCustomHTTPResponseToResponse copies these into
 * the servlet response after checking each header name.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.auth.AuthVerificationService;
import com.daltetra.lambda.endpoints.functioncommon.FunctionEndpointHandlerBase;
import com.daltetra.lambda.endpoints.pyfunction.PyFunctionEndpointHandler;
import com.daltetra.lambda.model.api.DKUCustomHTTPResponse;
import com.daltetra.lambda.model.api.FunctionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.server.LambdaAPIControllerBase;
import com.daltetra.lambda.services.ServiceManager;
import com.daltetra.lambda.services.ServicesService;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class FunctionEndpointsController extends LambdaAPIControllerBase {
    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ServicesService serviceService;

    @Autowired
    private AuthVerificationService authService;

    @RequestMapping(value = "/public/api/v1/{serviceId}/{endpointId}/run",
            method = { RequestMethod.POST, RequestMethod.GET })
    public void run(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String serviceId, @PathVariable String endpointId) throws Exception {
        try (ErrorContext.ACNDC c1 = ErrorContext.pushWithNDC("svc:" + serviceId);
             ErrorContext.ACNDC c2 = ErrorContext.pushWithNDC("ep:" + endpointId)) {
            // The ids also go into the log4j MDC, so log lines written while handling this request
            // carry them.
            MDC.put("serviceId", serviceId);
            MDC.put("endpointId", endpointId);

            JsonObject obj = new JsonObject();

            // A POST with a body uses that body, and a POST with an empty body keeps the empty
            // object built above; any other method, GET here, builds the object from the request
            // parameters.
            if ("POST".equals(req.getMethod())) {
                JsonObject requestBody = getRequestBodyAsOrNull(req, JsonObject.class);
                if (null != requestBody) {
                    obj = requestBody;
                } else {
                    logger.debug("Empty body received, treating it as an empty json object");
                }
            } else {
                obj = LambdaControllerUtils.makeObjectFromReqParams(req.getParameterMap());
            }

            // The input object is built before auth is checked and before the endpoint is
            // acquired.
            ServiceManager manager = serviceService.getServiceManagerCheck(serviceId);
            authService.checkAuth(serviceId, manager.getConfig(), req);
            QueryAPIKey apiKey = authService.getApiKeyForInternalCalls(serviceId, manager.getConfig(), req);

            boolean isRequestMetadataEnabled = lambdaContext.getMandatoryConfig().isRequestMetadataEnabled;
            RequestMetadata requestMetadata = RequestMetadata.extractFrom(req, isRequestMetadataEnabled);

            ServiceManager.RefcountedEndpoint re = manager.acquireEndpoint(endpointId, null);
            try {
                // The cast assumes a function endpoint; any other handler type throws
                // ClassCastException here, and the finally still releases the endpoint.
                FunctionEndpointHandlerBase<?, ?> reh = (FunctionEndpointHandlerBase<?, ?>) re.getHandler();

                if (reh instanceof PyFunctionEndpointHandler
                        && ((PyFunctionEndpointHandler) reh).hasCustomResponse()) {
                    // The function's response string is parsed as a DKUCustomHTTPResponse; a null
                    // parse result leads to status 204 with no body written.
                    FunctionResponse functionResponse = reh.runAndLog(obj, re, apiKey, requestMetadata);
                    DKUCustomHTTPResponse customFunctionResponse = JSON.parse(functionResponse.response,
                            DKUCustomHTTPResponse.class);

                    setHeader(resp);
                    if (null != customFunctionResponse) {
                        writeCustomHTTPResponseToResponse(resp, customFunctionResponse);
                    } else {
                        resp.setStatus(204);
                    }
                } else {
                    writeJSON2(resp, reh.runAndLog(obj, re, apiKey, requestMetadata));
                }
            } finally {
                manager.releaseEndpoint(re);
            }
        }
    }

    /**
     * Header names must be one or more ASCII letters, digits, underscores or hyphens:
     * "X-Request_Id" passes, while "X Id" or an empty name is rejected with
     * IllegalArgumentException.
     */
    private static final Pattern HEADER_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    public void writeCustomHTTPResponseToResponse(final HttpServletResponse resp,
                                                  final DKUCustomHTTPResponse customHTTPResponse) throws IOException {

        logger.traceV("Writing status code %d to response", customHTTPResponse.code);
        // The status is set before headers and body, so if a later header is rejected, the status
        // and earlier headers are already on the response.
        resp.setStatus(customHTTPResponse.code);

        // Each header is a list whose first element is the name and second the value. Elements
        // beyond the second are ignored, and a one-element list such as ["X-Flag"] yields an empty
        // value.
        for (List<String> header : customHTTPResponse.headers) {
            if (CollectionUtils.isEmpty(header)) {
                logger.debug("Ignoring buggy header with empty key and value");
                continue;
            }
            String key = header.get(0);
            String value;
            if (header.size() > 1) {
                value = header.get(1);
            } else {
                value = "";
            }
            logger.traceV("Writing header %s to response", key);
            if (!HEADER_NAME_PATTERN.matcher(key).matches()) {
                throw new IllegalArgumentException("Header name `" + key + "' is not valid");
            }
            // addHeader rather than setHeader, so a name that repeats in the list produces
            // repeated header lines.
            resp.addHeader(key, value);
        }

        // With a null body nothing is written, and the reply carries only its status and headers.
        if (null != customHTTPResponse.body) {
            // A base64 body is decoded and written as raw bytes through the output stream;
            // otherwise the text goes through the writer. Only one of the two is used per
            // response, as the servlet API requires.
            if (customHTTPResponse.isBase64) {
                // The basic decoder throws IllegalArgumentException on characters outside the
                // base64 alphabet, after the status and headers have been set.
                byte[] decoded = Base64.getDecoder().decode(customHTTPResponse.body);
                logger.traceV("Writing binary body with length %d", decoded.length);
                resp.getOutputStream().write(decoded);
                resp.getOutputStream().flush();
            } else {
                logger.traceV("Writing text body `%s' with length %d",
                        customHTTPResponse.body, customHTTPResponse.body.length());
                resp.getWriter().write(customHTTPResponse.body);
                resp.getWriter().flush();
            }
        } else {
            logger.trace("Empty body");
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.function.controller");
}
