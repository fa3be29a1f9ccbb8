/*
 * Wraps a ConnectInfo built from a ConnectData together with a separate string, serialized by Gson
 * under connectInfo and encrypted. The string starts null and is set only through
 * setEncryptedFields.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import com.google.gson.annotations.SerializedName;
import com.zalvono.sylibx.syapi.webapi.data.ConnectData;

public class ConnectionData {

    @SerializedName("connectInfo")
    private ConnectInfo mConnectInfo;

    @SerializedName("encrypted")
    private String encryptedFields;

    public ConnectionData(ConnectData connectData) {
        mConnectInfo = new ConnectInfo(connectData);
    }

    public ConnectInfo getConnectInfo() {
        return mConnectInfo;
    }

    public final String getEncryptedFields() {
        return encryptedFields;
    }

    public final void setEncryptedFields(String encryptedFields) {
        this.encryptedFields = encryptedFields;
    }

}
