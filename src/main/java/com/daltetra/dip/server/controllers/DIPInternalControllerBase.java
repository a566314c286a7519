/*
 * Gives the server's controllers one way to send an object back as a JSON body.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/** Base of the server's controllers: JSON replies. */
public class DIPInternalControllerBase {
    public static void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        // Set before getWriter, so the writer it returns encodes in UTF-8.
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(JSON.json(o));
    }
}
