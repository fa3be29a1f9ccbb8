/*
 * Stores request values as Gson JSON elements and attached files in two insertion-ordered maps,
 * which the interpreter copies to build the body. Every typed putParam converts its value,
 * recursing into lists and maps, and funnels into the JsonElement overload; a null value becomes
 * JsonNull. putParam(JsonElement), removeParam and getParamsCopy lock mParams, so that copy is a
 * consistent snapshot.
 */
package com.zalvono.sylibx.syapi.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    /**
     * Re-putting a key replaces its value but keeps its first position: putting a=1, b=2, then a=3
     * yields a=3, b=2.
     */
    private final Map<String, JsonElement> mParams = new LinkedHashMap<>();
    private final Map<String, FileParams> mFiles = new LinkedHashMap<>();

    public boolean isWithFiles() {
        // Decides multipart versus form encoding in the interpreter.
        return !mFiles.isEmpty();
    }

    public Map<String, FileParams> getFilesCopy() {
        synchronized (mFiles) {
            return new LinkedHashMap<>(mFiles);
        }
    }

    public Map<String, JsonElement> getParamsCopy() {
        synchronized (mParams) {
            return new LinkedHashMap<>(mParams);
        }
    }

    protected final void putNullParam(String param) {
        this.putParam(param, JsonNull.INSTANCE);
    }
    protected final void putParam(String param, Boolean value) {
        if (value != null) {
            this.putParam(param, new JsonPrimitive(value));
        } else {
            putNullParam(param);
        }
    }
    public final void putParam(String param, Number value) {
        if (value != null) {
            this.putParam(param, new JsonPrimitive(value));
        } else {
            putNullParam(param);
        }
    }

    protected final void putParam(String param, Character value) {
        if (value != null) {
            this.putParam(param, new JsonPrimitive(value));
        } else {
            putNullParam(param);
        }
    }

    public final void putParam(String param, String value) {
        if (value != null) {
            this.putParam(param, new JsonPrimitive(value));
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, List value) {
        if (value != null) {
            this.putParam(param, convertListToJsonArray(value));
        } else {
            putNullParam(param);
        }
    }
    protected final void putParam(String param, Map value) {
        if (value != null) {
            this.putParam(param, convertMapToJsonObject(value));
        } else {
            putNullParam(param);
        }
    }
    public final void putParam(String param, JsonElement jsonElement) {
        synchronized (mParams) {
            this.mParams.put(param, jsonElement);
        }
    }

    protected final void putParam(String key, File value, long offset) {
        // The file map key is always "file" and the passed key becomes the file name, so a second
        // call replaces the first file.
        putParam("file", key, value, offset);
    }

    protected final void putParam(String key, String filename, File value, long offset) {
        // Keyed by field name, so a later file for the same field replaces the earlier one.
        this.mFiles.put(key, new FileParams(filename, value, offset));
    }

    public final void appendExtraParams(RequestParams extraParams) {
        // On clashing names the extra parameters and files win.
        this.mParams.putAll(extraParams.mParams);
        this.mFiles.putAll(extraParams.mFiles);
    }

    protected final void removeParam(String param) {
        synchronized (mParams) {
            this.mParams.remove(param);
        }
    }

    /**
     * Unsupported types, such as a Date, return null just like a null value; Gson's JsonArray.add
     * and JsonObject.add store null as JsonNull, so both end as JSON null.
     */
    private static JsonElement convertObjectToJsonElement(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        if (value instanceof Number) { // Byte, Short, Integer, Long, Float, Double
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        // Already-built elements are reused as they are, not copied.
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        // Nested lists and maps recurse, so [1, [true]] becomes a JSON array holding 1 and an
        // inner array holding true.
        if (value instanceof List) {
            return convertListToJsonArray((List) value);
        }
        if (value instanceof Map) {
            return convertMapToJsonObject((Map) value);
        }

        return null;
    }

    private static JsonArray convertListToJsonArray(List values) {
        JsonArray result = new JsonArray();

        for (Object value : values) {
            result.add(convertObjectToJsonElement(value));
        }

        return result;
    }

    private static JsonObject convertMapToJsonObject(Map<String, Object> values) {
        JsonObject result = new JsonObject();

        // Keys are taken as strings; each value goes through the same conversion as list items.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            JsonElement jsonElement = convertObjectToJsonElement(entry.getValue());

            result.add(entry.getKey(), jsonElement);
        }

        return result;
    }
}
