/*
 * Gives controllers shared helpers to read JSON request bodies, check arguments and write JSON or
 * file replies, and answers every uncaught exception through one handler. Argument checks throw
 * IllegalArgumentException, which the handler maps to 400, so a failed helper check and a failure
 * deeper in a call end in the same APIError body. An error reply is written as reset, then status,
 * then body, so output a handler had buffered before failing is dropped.
 */
package com.daltetra.lambda.server;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import org.springframework.beans.TypeMismatchException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Base of every controller: reading JSON bodies, writing replies, and turning any failure into an
 * APIError JSON body with its status: 401 not authenticated, 403 refused, 404 unknown
 * (NoSuchElementException), 400 bad argument, 500 otherwise.
 */
public class LambdaAPIControllerBase extends DIPInternalControllerBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.api");

    /**
     * Same as getRequestBodyAsOrNull, but a null result becomes an IllegalArgumentException, so a
     * missing body reaches the client as a 400.
     */
    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException {
        T ret = getRequestBodyAsOrNull(req, clazz);
        require(ret != null, "Missing request body");
        return ret;
    }

    /** Null for an empty body. */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch (JsonParseException e) {
            // Rethrown as IllegalArgumentException with a message that names the body; the handler
            // maps either type to 400.
            throw new IllegalArgumentException("Invalid JSON body: " + e.getMessage(), e);
        }
    }

    protected void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    protected void writeJSON2(HttpServletResponse resp, Object o) throws IOException {
        writeJSON(resp, o);
    }

    protected void writeSimpleOK(HttpServletResponse resp) throws IOException {
        JsonObject ok = new JsonObject();
        ok.addProperty("ok", true);
        writeJSON(resp, ok);
    }

    protected void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        writeJSON(resp, new JsonObject());
    }

    /**
     * The status is set before writing, because once writeJSON has sent the body the response may
     * be committed and its status can no longer change.
     */
    protected void send404(String message, HttpServletResponse resp) throws IOException {
        setHeader(resp);
        resp.setStatus(404);
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        writeJSON(resp, error);
    }

    protected void writeStream(HttpServletResponse resp, InputStream stream, String mimeType, String downloadName) throws IOException {
        // The try-with-resources closes the caller's stream even when the copy fails, so the
        // caller hands its stream over and must not use it afterwards.
        try (InputStream in = stream) {
            resp.setContentType(mimeType);
            // Double quotes are removed from the name so it cannot end the quoted filename
            // parameter early; a null downloadName throws here.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName.replace("\"", "") + "\"");
            in.transferTo(resp.getOutputStream());
        }
    }

    /** Only the encoding: a content type set here would stand beside one that a custom response adds. */
    protected void setHeader(HttpServletResponse resp) {
        resp.setCharacterEncoding("UTF-8");
    }

    @ExceptionHandler(Throwable.class)
    public void handleError(Throwable error, HttpServletResponse resp) throws IOException {
        // Server errors (500) are logged with their stack trace, client errors as one info line
        // only.
        int status = statusOf(error);
        if (status >= 500) {
            logger.error("Call failed", error);
        } else {
            logger.info("Call failed: " + error);
        }
        // Once headers or body have gone out, neither status nor body can change, so the error is
        // only logged.
        if (resp.isCommitted()) {
            return;
        }
        // reset clears the headers, status and buffered output a handler may have written before
        // failing, so the reply holds only the error.
        resp.reset();
        resp.setStatus(status);
        APIError apiError = new APIError(error, true);
        // A coded exception passes its code on to the client; a null code leaves the APIError
        // without one.
        if (error instanceof ICodedException ie && ie.getCode() != null) {
            apiError.withCode(ie.getCode());
        }
        writeJSON(resp, apiError);
    }

    private static int statusOf(Throwable error) {
        // The checks run in this order and the first matching type wins; anything unmatched,
        // Errors included, gives 500.
        if (error instanceof NotAuthenticatedException) {
            return 401;
        } else if (error instanceof DKUSecurityException || error instanceof SecurityException) {
            return 403;
        } else if (error instanceof NoSuchElementException) {
            return 404;
        } else if (error instanceof IllegalArgumentException || error instanceof TypeMismatchException
                || error instanceof ServletRequestBindingException || error instanceof JsonParseException) {
            return 400;
        }
        return 500;
    }
}
