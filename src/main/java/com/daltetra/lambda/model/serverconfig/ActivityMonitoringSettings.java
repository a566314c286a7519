/*
 * Makes the settings polymorphic on their mode. A class-level Gson adapter inspects the "mode"
 * member and reads PUSH objects as Push, keeping deployerURL, and every other object as the base
 * class. Writing picks the adapter by runtime class, so a Push is written with its extra field.
 * Push sets its own mode in its constructor, so a Push built in code and written out reads back as
 * a Push.
 */
package com.daltetra.lambda.model.serverconfig;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * How the deployer gets this node's activity metrics. In PULL mode it reads them from the admin
 * API; in PUSH mode ({@link Push}) the node sends them to the deployer every minute.
 */
@JsonAdapter(ActivityMonitoringSettings.ModeAdapterFactory.class)
public class ActivityMonitoringSettings {
    public enum Mode {
        PULL,
        PUSH
    }

    public Mode mode = Mode.PULL;

    public static class Push extends ActivityMonitoringSettings {
        /** Address that SendActivityTask posts the metrics to. */
        public String deployerURL;

        /**
         * Setting mode here keeps a new Push consistent with the value the adapter checks when
         * reading it back.
         */
        public Push() {
            mode = Mode.PUSH;
        }
    }

    /** Reads {"mode": "PUSH", ...} as a Push. The annotation is not inherited, so Push itself reads plainly. */
    static class ModeAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory, so the plain adapter reads the base fields
            // without coming back here and looping.
            TypeAdapter<ActivityMonitoringSettings> plain = gson.getDelegateAdapter(this, TypeToken.get(ActivityMonitoringSettings.class));
            TypeAdapter<Push> push = gson.getAdapter(Push.class);
            TypeAdapter<JsonElement> tree = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<ActivityMonitoringSettings>() {
                @Override
                public void write(JsonWriter out, ActivityMonitoringSettings value) throws IOException {
                    if (value instanceof Push) {
                        push.write(out, (Push) value);
                    } else {
                        plain.write(out, value);
                    }
                }

                @Override
                public ActivityMonitoringSettings read(JsonReader in) throws IOException {
                    JsonElement e = tree.read(in);
                    // A JSON null or a non-object goes to the plain adapter, which returns null
                    // for a JSON null.
                    if (e == null || !e.isJsonObject()) {
                        return plain.fromJsonTree(e);
                    }
                    JsonElement mode = ((JsonObject) e).get("mode");
                    // e.g. {"mode": "PUSH"} reads as a Push; a lower-case "push", a missing mode
                    // or a non-string mode reads as the plain class.
                    boolean isPush = mode != null && mode.isJsonPrimitive() && Mode.PUSH.name().equals(mode.getAsString());
                    return isPush ? push.fromJsonTree(e) : plain.fromJsonTree(e);
                }
            };
        }
    }
}
