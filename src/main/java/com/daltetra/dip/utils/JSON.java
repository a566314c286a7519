/*
 * Serializes objects to JSON and reads them back through shared Gson instances configured alike,
 * one compact and one indented. Files and streams are read and written as UTF-8.
 */
package com.daltetra.dip.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON reading and writing, with Gson. org.json objects are written as the JSON they hold. */
public class JSON {
    /**
     * An org.json value's toString is its JSON text; re-parsing it embeds that JSON instead of the
     * object's internal fields.
     */
    private static final JsonSerializer<Object> orgJsonSerializer = (src, type, ctx) -> JsonParser.parseString(src.toString());

    private static GsonBuilder builder() {
        // NaN and infinite numbers are written instead of failing, and characters such as < and &
        // are left unescaped.
        return new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .disableHtmlEscaping()
                .registerTypeHierarchyAdapter(JSONObject.class, orgJsonSerializer)
                .registerTypeHierarchyAdapter(JSONArray.class, orgJsonSerializer);
    }

    /**
     * Gson instances are thread-safe, so these two are shared by all callers.
     */
    private static final Gson gson = builder().create();
    private static final Gson prettyGson = builder().setPrettyPrinting().create();

    public static String json(Object o) {
        return gson.toJson(o);
    }

    /** For log lines: never throws. */
    public static String log(Object o) {
        try {
            return gson.toJson(o);
        } catch (Exception e) {
            // A value whose serialization throws gives "<unserializable " with its class name and
            // the error message, instead of an exception.
            return "<unserializable " + (o == null ? "null" : o.getClass().getName()) + ": " + e.getMessage() + ">";
        }
    }

    public static void prettyToFile(Object o, File f) throws IOException {
        try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
            prettyGson.toJson(o, w);
        }
    }

    public static <T> T parse(InputStream is, Class<T> clazz) throws IOException {
        // Closing the reader also closes the caller's stream.
        try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return gson.fromJson(r, clazz);
        }
    }

    /** Null for a null or JSON-null element. */
    public static <T> T parse(JsonElement e, Class<T> clazz) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return gson.fromJson(e, clazz);
    }

    public static <T> T parseFile(File f, Class<T> clazz) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(r, clazz);
        }
    }

    public static JsonObject toJsonObject(Object o) {
        // Throws IllegalStateException when the object does not serialize to a JSON object, such
        // as a list or a string.
        return gson.toJsonTree(o).getAsJsonObject();
    }

    public static JsonArray toJsonArray(Object o) {
        return gson.toJsonTree(o).getAsJsonArray();
    }
}
