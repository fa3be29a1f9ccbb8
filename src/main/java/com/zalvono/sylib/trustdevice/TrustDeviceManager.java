/*
 * Stores one device id string per host and account pair in private SharedPreferences, through one
 * shared instance per process; adding again for the same pair overwrites the earlier id.
 */
package com.zalvono.sylib.trustdevice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device ids that servers handed out for a trusted device, one per server host and account.
 */
public class TrustDeviceManager {
    private static final String PREFERENCE_NAME = "trust_device";
    private static TrustDeviceManager sInstance;

    private final SharedPreferences mPreferences;

    private TrustDeviceManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TrustDeviceManager getInstance(Context context) {
        if (sInstance == null) sInstance = new TrustDeviceManager(context);
        return sInstance;
    }

    public void addDeviceId(String host, String account, String deviceId) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // getDeviceId sees the new id immediately.
        mPreferences.edit().putString(key(host, account), deviceId).apply();
    }

    public String getDeviceId(String host, String account) {
        return mPreferences.getString(key(host, account), null);
    }

    private static String key(String host, String account) {
        // Host and account are joined with "|", e.g. host "nas.local" and account "admin" give
        // "nas.local|admin".
        return host + "|" + account;
    }
}
