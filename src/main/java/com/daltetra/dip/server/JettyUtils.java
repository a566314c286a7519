/*
 * Builds the HTTP configuration and installs the servlet handler on a Jetty server, using the
 * shaded Jetty classes.
 */
package com.daltetra.dip.server;

import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;

/** Jetty set-up shared by the server's HTTP listeners. */
public class JettyUtils {
    public static HttpConfiguration createHttpConfiguration() {
        HttpConfiguration config = new HttpConfiguration();
        // Keeps the Jetty version out of the Server response header.
        config.setSendServerVersion(false);
        return config;
    }

    public static void addHandlers(Server server, ServletContextHandler handler) {
        // Replaces any handler already set on the server.
        server.setHandler(handler);
    }
}
