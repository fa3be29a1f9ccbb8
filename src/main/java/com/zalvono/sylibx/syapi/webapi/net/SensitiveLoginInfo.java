package com.zalvono.sylibx.syapi.webapi.net;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zalvono.sylibx.syhttp3.cookieStore.SerializableHttpCookie;

import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to indicate a group of login data.
 *
 * This class will keep a {@link LoginInfo} object for user account login, and a cookies
 * table as restore data for particular login.
 */
public class SensitiveLoginInfo {

    private final LoginInfo mLoginInfo;
    private final Map<URI, Set<HttpCookie>> mCookies;

    public SensitiveLoginInfo() {
        this(new LoginInfo(), new HashMap<URI, Set<HttpCookie>>());
    }

    /**
     * Both objects are kept by reference, not copied.
     */
    public SensitiveLoginInfo(LoginInfo loginInfo, Map<URI, Set<HttpCookie>> cookies) {
        this.mLoginInfo = loginInfo;
        this.mCookies = cookies;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    public Map<URI, Set<HttpCookie>> getCookies() {
        return mCookies;
    }

    /**
     * Encode the login info to string which is suitable for string-type storage.
     *
     * @return a string encoded from this instance
     */
    public String encode() {
        // Cookies are stored as strings made by SerializableHttpCookie, under the same URI keys.
        Map<URI, Set<String>> cookieStrings = new HashMap<>();
        for (URI each : mCookies.keySet()) {
            Set<String> strings = new HashSet<>();
            for (HttpCookie httpCookie : mCookies.get(each)) {
                strings.add(new SerializableHttpCookie().encode(httpCookie));
            }
            cookieStrings.put(each, strings);
        }
        DataForJson forJson = new DataForJson(this.mLoginInfo, cookieStrings);
        return new Gson().toJson(forJson);
    }

    /**
     * Decode to get a {@link SensitiveLoginInfo} instance from a login string.
     *
     * @param jsonString the input string to decode
     * @return the {@link SensitiveLoginInfo} object decoded from the source input
     */
    public static SensitiveLoginInfo decode(String jsonString) {
        // A JSON value without a cookies field leaves cookieStrings null, and the loop below then
        // throws NullPointerException.
        DataForJson forJson = new Gson().fromJson(jsonString, DataForJson.class);
        LoginInfo loginInfo = forJson.loginInfo;
        Map<URI, Set<String>> cookieStrings = forJson.cookieStrings;
        Map<URI, Set<HttpCookie>> cookies = new HashMap<>();
        for (URI each : cookieStrings.keySet()) {
            Set<HttpCookie> httpCookies = new HashSet<>();
            for (String string : cookieStrings.get(each)) {
                HttpCookie httpCookie = new SerializableHttpCookie().decode(string);
                // Cookies that fail to decode are skipped, so the result can hold fewer cookies
                // than were encoded.
                if (httpCookie != null) {
                    httpCookies.add(httpCookie);
                }
            }
            cookies.put(each, httpCookies);
        }
        return new SensitiveLoginInfo(loginInfo, cookies);
    }

    /**
     * Only gives the JSON its shape, with the keys loginInfo and cookies.
     */
    private static class DataForJson {
        @SerializedName("loginInfo")
        private LoginInfo loginInfo;
        @SerializedName("cookies")
        private Map<URI, Set<String>> cookieStrings;

        private DataForJson(LoginInfo loginInfo, Map<URI, Set<String>> cookieStrings) {
            this.loginInfo = loginInfo;
            this.cookieStrings = cookieStrings;
        }
    }
}
