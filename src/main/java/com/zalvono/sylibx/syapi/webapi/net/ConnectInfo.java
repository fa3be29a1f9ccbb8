/*
 * Copies the address, HTTPS flag and URL out of a ConnectData into fields with Gson names, and
 * builds a fresh ConnectData from those same three values on request.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylibx.syapi.webapi.data.ConnectData;

import java.net.URL;

public class ConnectInfo {

    @SerializedName("address")
    private String mInputAddress;

    @SerializedName("use_https")
    private boolean mUseHTTPS;

    @SerializedName("url")
    private URL mURL;

    ConnectInfo(ConnectData connectData) {
        this.mInputAddress = connectData.getInputAddress();
        this.mUseHTTPS = connectData.useHTTPS();
        this.mURL = connectData.getUrl();
    }


    public final ConnectData convertToConnectData() {
        return new ConnectData(mInputAddress, mUseHTTPS, mURL);
    }
}
