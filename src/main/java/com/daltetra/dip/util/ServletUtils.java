/*
 * Sets up Jetty servlet contexts with a path and a form size limit, and configures multipart
 * uploads for a servlet holder.
 */
package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;

import jakarta.servlet.MultipartConfigElement;

import java.io.File;

/** Servlet contexts for the server's Jetty listeners. */
public class ServletUtils {
    public static ServletContextHandler createServletContext(int maxFormSize, String contextPath) {
        ServletContextHandler sch = new ServletContextHandler();
        sch.setContextPath(contextPath);
        // Bounds the size of form bodies that the context accepts.
        sch.setMaxFormContentSize(maxFormSize);
        return sch;
    }

    /** Multipart uploads of any size; parts larger than fileSizeThreshold bytes go to files in location. */
    public static void addMultiPartElementConfig(ServletHolder holder, File location, int fileSizeThreshold) {
        location.mkdirs();
        holder.getRegistration().setMultipartConfig(
                new MultipartConfigElement(location.getAbsolutePath(), -1, -1, fileSizeThreshold));
    }
}
