/*
 * Turns a java.net HttpCookie into a flat Gson JSON object of nine attributes and back. decode
 * reads the keys encode writes, so a key added on one side must be added on the other.
 */
package com.zalvono.sylibx.syhttp3.cookieStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpCookie;

/**
 * Writes a java.net cookie as JSON text and reads it back.
 */
public class SerializableHttpCookie {

    /**
     * Value, domain and path may be null, and each is written as it stands.
     */
    public String encode(HttpCookie cookie) {
        JsonObject json = new JsonObject();
        json.addProperty("name", cookie.getName());
        json.addProperty("value", cookie.getValue());
        json.addProperty("domain", cookie.getDomain());
        json.addProperty("path", cookie.getPath());
        json.addProperty("maxAge", cookie.getMaxAge());
        json.addProperty("secure", cookie.getSecure());
        json.addProperty("httpOnly", cookie.isHttpOnly());
        json.addProperty("version", cookie.getVersion());
        json.addProperty("discard", cookie.getDiscard());
        return json.toString();
    }

    /**
     * @return the cookie, or null when the text is not an encoded cookie
     */
    public HttpCookie decode(String encoded) {
        try {
            // A parse error, a missing name, maxAge, secure, httpOnly, version or discard key, a
            // value of the wrong type, or a name HttpCookie rejects throws a RuntimeException,
            // which becomes null below.
            JsonObject json = JsonParser.parseString(encoded).getAsJsonObject();
            HttpCookie cookie = new HttpCookie(json.get("name").getAsString(), string(json, "value"));
            cookie.setDomain(string(json, "domain"));
            cookie.setPath(string(json, "path"));
            cookie.setMaxAge(json.get("maxAge").getAsLong());
            cookie.setSecure(json.get("secure").getAsBoolean());
            cookie.setHttpOnly(json.get("httpOnly").getAsBoolean());
            cookie.setVersion(json.get("version").getAsInt());
            cookie.setDiscard(json.get("discard").getAsBoolean());
            return cookie;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Used for the text attributes that may be null: a missing key or a JSON null gives null
     * instead of an exception.
     */
    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
