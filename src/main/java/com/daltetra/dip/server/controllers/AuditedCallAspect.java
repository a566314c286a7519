/*
 * Around advice on @AuditedCall methods: runs the method, then builds one audit event from the
 * annotation's pairs and emits it. An exception from the method propagates before any event is
 * built, so failed calls get no event here.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditTrailService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;

/** Emits the audit event of each @AuditedCall method once the call has succeeded. */
@Aspect
public class AuditedCallAspect {
    @Autowired
    private AuditTrailService auditTrailService;

    @Around("@annotation(auditedCall)")
    public Object audit(ProceedingJoinPoint joinpoint, AuditedCall auditedCall) throws Throwable {
        Object ret = joinpoint.proceed();

        // The first HttpServletRequest argument, if there is one, resolves ${name} values; without
        // one, those values become null.
        HttpServletRequest request = (HttpServletRequest) Arrays.stream(joinpoint.getArgs())
                .filter(a -> a instanceof HttpServletRequest).findFirst().orElse(null);
        String[] pairs = auditedCall.value();
        String msgType = null;
        // i + 1 < length ignores a trailing key with no value. msgType is looked up first because
        // generic needs it up front. The last msgType pair wins, and with none, msgType is null.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if ("msgType".equals(pairs[i])) {
                msgType = pairs[i + 1];
            }
        }
        AuditTrailService.EmittableAuditObj event = auditTrailService.generic(msgType);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String value = pairs[i + 1];
            if (value.startsWith("${") && value.endsWith("}")) {
                value = request == null ? null : request.getParameter(value.substring(2, value.length() - 1));
            }
            // msgType is skipped because the event already carries it. For example,
            // {"msgType","deploy","id","${id}"} on a request with id=7 gives msgType deploy and id
            // 7.
            if (!"msgType".equals(pairs[i])) {
                event.with(pairs[i], value);
            }
        }
        event.emit();
        return ret;
    }
}
