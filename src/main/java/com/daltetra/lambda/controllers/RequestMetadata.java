package com.daltetra.lambda.controllers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents relevant request information in the context of an API prediction.
 *
 * Headers that have been sent more than once are stored once per value.
 */
public class RequestMetadata {

    // Headers are stored as a list of [name, value] pairs.
    private final String path;
    /**
     * One entry per header value. A header sent twice becomes two entries, for example
     * ["Accept","a"] and ["Accept","b"].
     */
    private final List<List<String>> headers;

    private RequestMetadata(HttpServletRequest request) {
        // This is the servlet path info, which is null when the request has no extra path.
        path = request.getPathInfo();
        headers = extractHeaders(request);
    }

    private RequestMetadata(String path, List<List<String>> headers) {
        this.path = path;
        this.headers = headers;
    }

    private static List<List<String>> extractHeaders(HttpServletRequest request) {
        List<List<String>> headers = new ArrayList<>();
        // Names and values are stored in the order the container enumerates them.
        for (String name : Collections.list(request.getHeaderNames())) {
            for (String value : Collections.list(request.getHeaders(name))) {
                headers.add(List.of(name, value));
            }
        }
        return headers;
    }

    /**
     * Extracts the path and headers of a servlet request, or a placeholder without headers
     * when disabled by config.
     */
    public static RequestMetadata extractFrom(HttpServletRequest request, boolean isEnabled) {
        if (isEnabled) {
            return new RequestMetadata(request);
        } else {
            // When disabled, the path is a fixed marker and the header list is empty and
            // immutable.
            return new RequestMetadata("BLOCKED_BY_CONFIG", List.of());
        }
    }
}
