/*
 * Reports memory size, available memory, processor count and CPU load through the JVM's management
 * bean and /proc/meminfo.
 */
package com.daltetra.dip.utils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Memory and CPU figures of this machine. */
public class OperatingSystemInformation {
    /**
     * The cast to the com.sun.management variant gives access to memory size and CPU load.
     */
    private final com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public long getTotalMemoryInBytes() {
        return os.getTotalMemorySize();
    }

    /** MemAvailable of /proc/meminfo; null where it can't be read. */
    public Long getAvailableMemoryInKilobytes() {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
                if (line.startsWith("MemAvailable:")) {
                    // A line like "MemAvailable:   123456 kB" keeps only its digits, 123456.
                    return Long.parseLong(line.replaceAll("[^0-9]", ""));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Where /proc/meminfo is absent or unreadable, the failure is logged and null is
            // returned.
            logger.warn("Could not read available memory", e);
        }
        return null;
    }

    public int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Between 0 and 1; negative when unavailable. */
    public double getSystemCpuLoad() {
        return os.getCpuLoad();
    }

    /**
     * Static, so it is set when the class is initialized even though it is declared after its use.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.monitoring");
}
