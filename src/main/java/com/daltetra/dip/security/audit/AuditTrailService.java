/*
 * Builds audit events and writes them as JSON lines. generic starts an event already filled with a
 * timestamp, the message type and the current audit context. with adds values, and emit serialises
 * the map and hands it to write. write sends the line to the log and/or appends it to a file,
 * according to the settings in force at that moment. reconfigure can swap the settings at any
 * time.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audit trail: each event is one JSON object (time, msgType, the current call's audit context
 * and the event's own values), written as one line to the targets that the settings name.
 */
public class AuditTrailService {
    private static final DKULogger logger = DKULogger.getLogger("dku.audit");

    /** Where events go: the "dku.audit" log, and/or a file (relative paths are under DIP_HOME). */
    public static class Settings {
        public boolean log = true;
        public String file;
    }

    /**
     * Volatile so that a reconfigure on one thread is seen by writers on others. The default
     * settings log to dku.audit only.
     */
    private volatile Settings settings = new Settings();

    public void reconfigure(Settings newSettings) {
        // A null argument resets the settings to their defaults instead of leaving none.
        settings = newSettings == null ? new Settings() : newSettings;
        logger.info("Audit trail configured: " + JSON.log(settings));
    }

    public EmittableAuditObj generic(String msgType) {
        return new EmittableAuditObj(msgType);
    }

    public class EmittableAuditObj {
        /**
         * LinkedHashMap keeps the JSON keys in insertion order. A later put with the same key
         * replaces the value but keeps the key's first position, so context keys named timestamp
         * or msgType would replace those values.
         */
        private final Map<String, String> values = new LinkedHashMap<>();

        private EmittableAuditObj(String msgType) {
            values.put("timestamp", Instant.now().toString());
            values.put("msgType", msgType);
            // The context is read when the event is created, on the creating thread, not when it
            // is emitted.
            values.putAll(AuditContextBase.getCurrent());
        }

        public EmittableAuditObj with(String key, String value) {
            values.put(key, value);
            return this;
        }

        public void emit() {
            write(JSON.json(values));
        }
    }

    /**
     * synchronized so that lines from concurrent events don't interleave in the file.
     */
    private synchronized void write(String line) {
        // Settings are read once, so the log and file decisions use the same object even while
        // reconfigure runs.
        Settings current = settings;
        if (current.log) {
            logger.info(line);
        }
        if (current.file != null) {
            File file = new File(current.file);
            if (!file.isAbsolute()) {
                // For example, the file audit/trail.log becomes audit/trail.log under the base
                // folder.
                file = new File(ApplicationConfigurator.getBaseFolderF(), current.file);
            }
            try {
                Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
                Files.writeString(file.toPath(), line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A failed write is logged and swallowed, so emit does not throw for I/O errors.
                logger.warn("Failed to write audit event to " + file, e);
            }
        }
    }
}
