/*
 * Holds the helpers a concrete tracing aspect combines around each controller call. getMapping
 * names the call, and setAuditContext starts the thread's audit context from that name.
 * buildAllCallsLoggingContext creates a per-call context whose logStart, logDone and emitAudit
 * write access log lines and an api-call event. reportPossibleAuthenticationFailure audits
 * security errors separately. The per-call context keeps the method, URI and error between calls,
 * so logStart must come before logDone, and logDone before emitAudit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Shared parts of the aspect that traces controller calls: the mapping template of a call, its
 * access log lines, its per-call audit event and the audit of authentication failures.
 */
public abstract class CallTracingAspectBase {
    private static final DKULogger accessLogger = DKULogger.getLogger("dku.tracing.access");

    @Autowired
    private AuditTrailService auditTrailService;

    /** The mapping template of the controller method, e.g. "/public/api/v1/{serviceId}/{endpointId}/predict". */
    protected String getMapping(Method method) {
        RequestMapping rm = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        // The first path of the merged @RequestMapping is used, which also covers @GetMapping and
        // similar annotations. When there is no mapping or no path, the method name is used
        // instead.
        return rm != null && rm.path().length > 0 ? rm.path()[0] : method.getName();
    }

    protected void setAuditContext(String mapping) {
        // reset comes first so that values left on the thread by an earlier call don't appear in
        // this call's events.
        AuditContextBase.reset();
        AuditContextBase.addCustom("callPath", mapping);
    }

    protected AllCallsLoggingContext buildAllCallsLoggingContext(ProceedingJoinPoint joinpoint, MethodSignature methodSignature) {
        // The handler is the declaring class's simple name plus the method name, for example
        // Controller.predict.
        return new AllCallsLoggingContext(auditTrailService,
                methodSignature.getDeclaringType().getSimpleName() + "." + methodSignature.getName());
    }

    /** An auth failure (a security exception thrown by the call) is audited on its own. */
    protected void reportPossibleAuthenticationFailure(Throwable thrown, String host) {
        // Only these two exception types are audited here; other failures show up only in the
        // per-call event.
        if (thrown instanceof DKUSecurityException || thrown instanceof SecurityException) {
            auditTrailService.generic("api-auth-failure")
                    .with("host", host)
                    .with("errorType", thrown.getClass().getName())
                    .with("errorMessage", thrown.getMessage())
                    .emit();
        }
    }

    /** Access log lines and the audit event of one call. */
    public static class AllCallsLoggingContext {
        private final AuditTrailService auditTrailService;
        private final String handler;
        /**
         * httpMethod and uri stay null when logStart gets no request, and then show as null in
         * both the log and the event.
         */
        private String httpMethod;
        private String uri;
        private Throwable error;

        AllCallsLoggingContext(AuditTrailService auditTrailService, String handler) {
            this.auditTrailService = auditTrailService;
            this.handler = handler;
        }

        public void logStart(String mapping, Object user, Object projectKey, HttpServletRequest request) {
            if (request != null) {
                httpMethod = request.getMethod();
                uri = request.getRequestURI();
            }
            accessLogger.debug("Start " + httpMethod + " " + uri + " (" + mapping + " -> " + handler + ")");
        }

        public void logDone(String mapping, Object user, Object projectKey, long executeTimeMs, Throwable thrown, HttpServletRequest request) {
            // The error is kept for emitAudit, which reports success as error == null.
            error = thrown;
            if (thrown == null) {
                // Both successes and failures log at INFO, while starts log at DEBUG only.
                accessLogger.info("Done " + httpMethod + " " + uri + " in " + executeTimeMs + "ms");
            } else {
                accessLogger.info("Failed " + httpMethod + " " + uri + " in " + executeTimeMs + "ms: " + thrown);
            }
        }

        /**
         * Uses whatever logStart and logDone recorded; if called before logDone, it reports
         * success true.
         */
        public void emitAudit(long executeTimeMs) {
            auditTrailService.generic("api-call")
                    .with("method", httpMethod)
                    .with("uri", uri)
                    .with("timeMs", String.valueOf(executeTimeMs))
                    .with("success", String.valueOf(error == null))
                    .with("errorType", error == null ? null : error.getClass().getName())
                    .emit();
        }
    }
}
