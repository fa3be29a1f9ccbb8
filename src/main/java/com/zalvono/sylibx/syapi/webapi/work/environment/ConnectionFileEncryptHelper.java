/*
 * Moves the encrypted login fields of a stored connection file from format version 1 to version 2,
 * and encrypts or decrypts version-2 fields for everyday use. The format version already reached
 * is kept as an int in the app's default shared preferences, and isNeedMigrate compares it with 2.
 * doMigrate decrypts the version-1 text, re-encodes it as a SensitiveLoginInfo, encrypts it again
 * through KeyStoreHelper, saves the file and records version 2. Version-1 text is read as JSON
 * with Gson in one of two ways, chosen by the platform SDK level.
 */
package com.zalvono.sylibx.syapi.webapi.work.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.zalvono.sylib.security.KeyStoreHelper;
import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.util.ObjectFileUtilities;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionData;
import com.zalvono.sylibx.syapi.webapi.net.LoginInfo;
import com.zalvono.sylibx.syapi.webapi.net.SensitiveLoginInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConnectionFileEncryptHelper {
    /**
     * Shape of version-1 JSON as read below Android S, where Gson builds HttpCookie objects
     * directly from their stored fields.
     */
    static class SensitiveLoginInfo_1 {
        @SerializedName("loginInfo")
        private LoginInfo loginInfo;

        @SerializedName("cookies")
        private Map<URI, Set<HttpCookie>> cookies;
    }

    /**
     * The same JSON as read from Android S on, with each cookie left as a plain map so that
     * HttpCookie is rebuilt field by field below.
     */
    static class SensitiveLoginInfo_1_S {
        @SerializedName("loginInfo")
        private LoginInfo loginInfo;

        @SerializedName("cookies")
        private Map<URI, Set<Map<String, Object>>> cookies;
    }

    private Context mContext;

    private final String PREF_CONNECTION_FILE_ENCRYPTED_VER_KEY = "connection_file_encrypted_ver";
    /**
     * Format version this class writes; a stored value below it means the file still needs
     * migration.
     */
    private final int PREF_CONNECTION_FILE_ENCRYPTED_VER = 2;

    public ConnectionFileEncryptHelper(Context context) {
        mContext = context;
    }

    public boolean isNeedMigrate(File connectionFile) {
        // With no connection file there is nothing to migrate, so the latest version is recorded
        // at once and false is returned.
        if (connectionFile == null || !connectionFile.exists()) {
            updateCurrentVersion(PREF_CONNECTION_FILE_ENCRYPTED_VER);
            return false;
        } else {
            int currVersion = getCurrentVersion();
            // A missing preference reads as 0, so an existing file with no recorded version counts
            // as needing migration.
            return currVersion < PREF_CONNECTION_FILE_ENCRYPTED_VER;
        }
    }

    public void initVersion(String initEncryptedFields) {
        // Only a null or empty field string records the latest version; any other value leaves the
        // stored version unchanged.
        if (TextUtils.isEmpty(initEncryptedFields)) {
            updateCurrentVersion(PREF_CONNECTION_FILE_ENCRYPTED_VER);
        }
    }

    private int getCurrentVersion() {
        return getMigratePrefs().getInt(PREF_CONNECTION_FILE_ENCRYPTED_VER_KEY, 0 /*default version*/);
    }

    private void updateCurrentVersion(int version) {
        getMigratePrefs().edit().putInt(PREF_CONNECTION_FILE_ENCRYPTED_VER_KEY, version).apply();
    }

    public ConnectionData doMigrate(File connectionFile, ConnectionData connectionData) {
        return doMigrate_1_2(connectionFile, connectionData);
    }

    private ConnectionData doMigrate_1_2(File connectionFile, ConnectionData connectionData) {
        /* build sensitiveLoginInfo*/
        String oldEncryptedSensitiveFields = connectionData.getEncryptedFields();
        String newEncryptedSensitiveFields = null;
        // A null old value stays null. A value that cannot be decrypted or parsed also becomes
        // null, so its login fields are dropped from the saved file.
        if (oldEncryptedSensitiveFields != null) {
            SensitiveLoginInfo sensitiveLoginInfo = getDecryptedSensitiveFields_1(oldEncryptedSensitiveFields);
            if (sensitiveLoginInfo != null) {
                newEncryptedSensitiveFields = getEncryptedSensitiveFields_2(sensitiveLoginInfo);
            } else {
                newEncryptedSensitiveFields = null;
            }
        }
        connectionData.setEncryptedFields(newEncryptedSensitiveFields);

        ObjectFileUtilities.saveObjectToJsonFile(connectionFile, connectionData, ConnectionData.class);

        // The version is recorded only after the save call returns, so the preference does not
        // move ahead of a save that threw.
        updateCurrentVersion(PREF_CONNECTION_FILE_ENCRYPTED_VER);

        return connectionData;
    }

    private SharedPreferences getMigratePrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /* Encrypted fields */
    private String getEncryptedSensitiveFields_2(SensitiveLoginInfo sensitiveInfo) {
        String sensitiveInfoString = sensitiveInfo.encode();
        // A null CipherData from encryption gives null here instead of an encoded string.
        CipherData cipherData = KeyStoreHelper.get(mContext).encrypt(sensitiveInfoString);

        return cipherData == null ? null : cipherData.getEncoded();
    }

    private SensitiveLoginInfo getDecryptedSensitiveFields_1(String encryptedSensitiveFields) {
        CipherData cipherData = CipherData.fromEncoded(encryptedSensitiveFields);
        String decryptedSensitiveInfoString = KeyStoreHelper.get(mContext).decryptAsString(cipherData);
        // A null from decryption means the stored text could not be decrypted, so no login info is
        // returned.
        if (decryptedSensitiveInfoString == null)
            return null;

        SensitiveLoginInfo sensitiveLoginInfo = null;
        // Below Android S the JSON is mapped straight to HttpCookie; from S on, the map-based
        // reader below rebuilds each cookie.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                SensitiveLoginInfo_1 sensitiveLoginInfo_1 = new Gson().fromJson(decryptedSensitiveInfoString, SensitiveLoginInfo_1.class);
                // Data without a cookies field gives no cookies, as from S on.
                sensitiveLoginInfo = new SensitiveLoginInfo(sensitiveLoginInfo_1.loginInfo, sensitiveLoginInfo_1.cookies != null
                        ? sensitiveLoginInfo_1.cookies : new HashMap<URI, Set<HttpCookie>>());
            } catch (JsonSyntaxException e){
                // do nothing.
            } catch (JsonIOException e2) {
                // do nothing.
            }
        } else {
            sensitiveLoginInfo = getDecryptedSensitiveFields_1_S(decryptedSensitiveInfoString);
        }

        return sensitiveLoginInfo;
    }

    private SensitiveLoginInfo getDecryptedSensitiveFields_1_S(String decryptedSensitiveInfoString) {
        SensitiveLoginInfo sensitiveLoginInfo = null;
        try {
            SensitiveLoginInfo_1_S sensitiveLoginInfo_1_s = new Gson().fromJson(decryptedSensitiveInfoString, SensitiveLoginInfo_1_S.class);
            LoginInfo loginInfo = sensitiveLoginInfo_1_s.loginInfo;
            Map<URI, Set<HttpCookie>> httpCookiesMap = new HashMap<>();
            // Data without a cookies field gives no cookies, and the login info is kept.
            Map<URI, Set<Map<String, Object>>> httpCookiesMapJson = sensitiveLoginInfo_1_s.cookies != null
                    ? sensitiveLoginInfo_1_s.cookies : new HashMap<URI, Set<Map<String, Object>>>();
            for (URI key : httpCookiesMapJson.keySet()) {
                Set<HttpCookie> newCookieSet = new HashSet<>();
                Set<Map<String, Object>> cookieObjects = httpCookiesMapJson.get(key);
                // A URI mapped to null is skipped and gets no entry in the rebuilt map.
                if (cookieObjects == null) {
                    continue;
                }
                for (Map<String, Object> cookieObj : cookieObjects) {
                    // Gson reads JSON numbers in a Map<String, Object> as Double and true or false
                    // as Boolean, which is why these casts are used.
                    String name = (String) cookieObj.get("name");
                    String value = (String) cookieObj.get("value");
                    String domain = (String) cookieObj.get("domain");
                    Boolean httpOnly = (Boolean) cookieObj.get("httpOnly");
                    Double maxAge = (Double) cookieObj.get("maxAge");
                    String path = (String) cookieObj.get("path");
                    Boolean secure = (Boolean) cookieObj.get("secure");
                    Boolean toDiscard = (Boolean) cookieObj.get("toDiscard");
                    Double version = (Double) cookieObj.get("version");
                    Double whenCreated = (Double) cookieObj.get("whenCreated");

                    HttpCookie cookie = new HttpCookie(name, value);
                    cookie.setDomain(domain);
                    // Missing flags and numbers fall back to false or 0. For example, a stored
                    // maxAge of 3600 arrives as 3600.0 and is set as 3600 seconds.
                    cookie.setHttpOnly(httpOnly != null ? httpOnly : false);
                    cookie.setMaxAge(maxAge != null ? maxAge.longValue() : 0L);
                    cookie.setPath(path);
                    cookie.setSecure(secure != null ? secure : false);
                    cookie.setDiscard(toDiscard != null ? toDiscard : false);
                    cookie.setVersion(version != null ? version.intValue() : 0);

                    try {
                        // HttpCookie has no public setter for whenCreated, so the private field is
                        // written by reflection. Any failure is ignored, and the cookie then keeps
                        // the creation time it already had.
                        Field mCreatedField = HttpCookie.class.getDeclaredField("whenCreated");
                        mCreatedField.setAccessible(true);
                        mCreatedField.set(cookie, whenCreated != null ? whenCreated.longValue() : 0L);
                    } catch (Throwable ignore) {
                    }

                    newCookieSet.add(cookie);
                }

                // The cookies for one URI sit in a HashSet, so cookies that HttpCookie treats as
                // equal (same name, domain and path) collapse into one.
                httpCookiesMap.put(key, newCookieSet);
            }

            sensitiveLoginInfo = new SensitiveLoginInfo(loginInfo, httpCookiesMap);
        } catch (JsonSyntaxException e){
            // do nothing.
        } catch (JsonIOException e2) {
            // do nothing.
        }
        return sensitiveLoginInfo;
    }

    private SensitiveLoginInfo getDecryptedSensitiveFields_2(String encryptedSensitiveFields) {
        CipherData cipherData = CipherData.fromEncoded(encryptedSensitiveFields);
        String decryptedSensitiveInfoString = KeyStoreHelper.get(mContext).decryptAsString(cipherData);
        if (decryptedSensitiveInfoString == null)
            return null;

        // Version-2 text is read back with SensitiveLoginInfo.decode, while encrypting uses its
        // encode.
        return SensitiveLoginInfo.decode(decryptedSensitiveInfoString);
    }

    public String getEncryptedSensitiveFields(SensitiveLoginInfo sensitiveInfo) {
        // The public entry points always use the version-2 format; version-1 text is read only
        // during migration.
        return getEncryptedSensitiveFields_2(sensitiveInfo);
    }

    public SensitiveLoginInfo getDecryptedSensitiveFields(String encryptedSensitiveFields) {
        return getDecryptedSensitiveFields_2(encryptedSensitiveFields);
    }
}
