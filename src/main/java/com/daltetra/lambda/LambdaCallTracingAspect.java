/*
 * Wraps every method annotated with RequestMapping to trace the call. It resolves the mapping,
 * sets the audit context, starts a metrics timer named after the mapping and records the client
 * IP. For mappings outside the ignored set, it also logs the start and end of the call and emits
 * an audit entry. The finally block always stops the timer, reports possible authentication
 * failures and clears the per-thread logging and audit state, so one request's state does not
 * carry into the next request on the same thread. The ignored set always holds the health check;
 * the prediction routes join it only after setIgnoredQueryCalls is called.
 */
package com.daltetra.lambda;

import com.codahale.metrics.Timer;
import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.server.controllers.CallTracingAspectBase;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.MDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect to trace execution of spring controller (audit, access logging, call time metrics)
 */
@Aspect
@Order(1)
public class LambdaCallTracingAspect extends CallTracingAspectBase {

    /**
     * Entries are compared with the mapping template string, so they must keep placeholders such
     * as {serviceId} exactly.
     */
    static final Set<String> ignoredForLoggingAndAudit = new HashSet<>();

    /**
     * Excluding these routes is opt-in; even when excluded, they are still timed and checked for
     * authentication failures.
     */
    public static void setIgnoredQueryCalls() {
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-simple");
        ignoredForLoggingAndAudit.add("/public/api/v1/{serviceId}/{endpointId}/predict-multi");
    }

    static {
        ignoredForLoggingAndAudit.add("/monitoring/api/{serviceId}/isAliveSimple");
    }

    private String hostname = null;

    /**
     * The host name is resolved once and cached. On failure an empty string is cached, so the
     * lookup is not retried.
     */
    public String getLambdaHost() {
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                logger.info("Failed to get hostname for audit logs : " + e.getMessage());
                hostname = "";
            }
        }
        return hostname;
    }

    /**
     * This is static, so it is initialized when the class loads, before getLambdaHost can use it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.tracing");

    @Pointcut("@annotation(org.springframework.web.bind.annotation.RequestMapping)")
    public void traceRequestMapping() {
    }

    @Around("traceRequestMapping()")
    public Object doCall(final ProceedingJoinPoint joinpoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinpoint.getSignature();
        Method method = methodSignature.getMethod();

        String mapping = getMapping(method);
        setAuditContext(mapping);

        DKULogger.startCurrentCall();
        // Example: "/monitoring/api/{serviceId}/isAliveSimple" gives the timer
        // "dku.api.internal.calltime.monitoring.api.{serviceId}.isAliveSimple". The registry
        // returns the same timer for a repeated name.
        Timer timer = DSSMetrics.registry().timer("dku.api.internal.calltime" + mapping.replace('/', '.'));
        Timer.Context timerCtx = timer.time();
        long startTime = System.currentTimeMillis();
        HttpServletRequest request = null;
        // If no servlet request is bound, the error is logged and swallowed, and request stays
        // null for logStart and logDone.
        try {
            request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            AuditContextBase.setIPInfo(request);
        } catch (Exception e) {
            logger.info("Failed to trace call info: " + e.getMessage());
        }
        MDC.put("apiCall", mapping);

        AllCallsLoggingContext aclc = null;
        // A null context means no start or done logging and no audit for this call.
        if (!ignoredForLoggingAndAudit.contains(mapping)) {
            aclc = buildAllCallsLoggingContext(joinpoint, methodSignature);
        }

        if (aclc != null) {
            aclc.logStart(mapping, null, null, request);
        }

        Throwable thrown = null;

        try {
            return joinpoint.proceed();
        } catch (Throwable t) {
            // The throwable is recorded before rethrowing so the finally block can pass it to
            // logDone and the authentication check. The caller still receives the original
            // throwable.
            thrown = t;
            throw t;
        } finally {
            // Wall-clock milliseconds, measured separately from the timer.
            long endTime = System.currentTimeMillis();
            long executeTime = endTime - startTime;
            timerCtx.stop();

            if (aclc != null) {
                aclc.logDone(mapping, null, null, executeTime, thrown, request);
                aclc.emitAudit(executeTime);
            }

            reportPossibleAuthenticationFailure(thrown, getLambdaHost());

            DKULogger.endCurrentCall();
            // Clears every MDC key on this thread, not only apiCall.
            MDC.clear();
            AuditContextBase.reset();
        }
    }

}
