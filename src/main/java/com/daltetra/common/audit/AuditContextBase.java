/*
 * Keeps one insertion-ordered string map per thread. Code serving a call adds values to it, and
 * the audit trail reads a copy of it. reset must run before the thread serves another call,
 * because pooled threads otherwise carry the previous call's values over.
 */
package com.daltetra.common.audit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audit context of the call that the current thread is serving: values that the auth and call
 * tracing code collect and that the audit trail writes with the call's events.
 */
public class AuditContextBase {
    /**
     * withInitial gives each thread a fresh empty map on its first get, including the first get
     * after reset removes the old one.
     */
    private static final ThreadLocal<Map<String, String>> current = ThreadLocal.withInitial(LinkedHashMap::new);

    public static void addCustom(String key, String value) {
        // An existing key is overwritten, so the last value added for a key wins.
        current.get().put(key, value);
    }

    public static void setIPInfo(HttpServletRequest request) {
        // getRemoteAddr is the direct peer. When a proxy sits in front, the proxy's header is kept
        // raw beside it and only when present.
        current.get().put("clientIP", request.getRemoteAddr());
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null) {
            current.get().put("forwardedFor", forwardedFor);
        }
    }

    /** A copy of the current call's audit context. */
    public static Map<String, String> getCurrent() {
        return new LinkedHashMap<>(current.get());
    }

    public static void reset() {
        current.remove();
    }
}
