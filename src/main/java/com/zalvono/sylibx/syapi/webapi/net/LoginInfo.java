/*
 * Carries an account, password, device token and NoiseData as plain mutable fields, with Gson
 * names used when it is serialized to JSON. Every field starts null and stays null until its
 * setter is called. The setters and getters only assign and return, with no checks.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylibx.syapi.webapi.data.NoiseData;

public class LoginInfo {

    @SerializedName("account")
    private String account;

    @SerializedName("password")
    private String password;

    @SerializedName("deviceToken")
    private String deviceToken;

    @SerializedName("noiseData")
    private NoiseData noiseData;

    public final void setAccount(String account) {
        this.account = account;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }


    public void setNoiseData(NoiseData noiseData) {
        this.noiseData = noiseData;
    }

    public final String getAccount() {
        return account;
    }

    public final String getPassword() {
        return password;
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    public NoiseData getNoiseData() {
        return noiseData;
    }

}
