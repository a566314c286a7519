/*
 * Turns the server config's Graphite settings into the metric prefix and the carbon host and port
 * that the reporter needs.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;

/** Settings of the Graphite reporter, from the server config. */
public class GraphiteReportingService {
    private static final int DEFAULT_CARBON_PORT = 2003;

    /** The configured prefix, or this machine's host name (dots made underscores) when none is set. */
    public static String getPrefix(String configuredPrefix) throws IOException {
        if (StringUtils.isNotBlank(configuredPrefix)) {
            // " apinode. " becomes "apinode": the value is trimmed, then one trailing dot is
            // removed.
            return StringUtils.removeEnd(configuredPrefix.trim(), ".");
        }
        // Host "web.local" gives "web_local", since a dot would add a level to the Graphite metric
        // path.
        return InetAddress.getLocalHost().getHostName().replace('.', '_');
    }

    /** Host and port of "host:port" or "tcp://host:port"; the port defaults to 2003. */
    public static Pair<String, Integer> getUrl(String carbonServerUrl) {
        String hostPort = StringUtils.substringAfter(carbonServerUrl.trim(), "://");
        if (hostPort.isEmpty()) {
            hostPort = carbonServerUrl.trim();
        }
        hostPort = StringUtils.removeEnd(hostPort, "/");
        // The last colon splits host from port, so "graphite" alone keeps port 2003 and
        // "graphite:2004" gives ("graphite", 2004).
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return new Pair<>(hostPort, DEFAULT_CARBON_PORT);
        }
        try {
            return new Pair<>(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid Graphite carbon server URL: " + carbonServerUrl, e);
        }
    }
}
