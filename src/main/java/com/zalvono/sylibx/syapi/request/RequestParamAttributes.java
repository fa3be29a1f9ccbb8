/*
 * Holds per-parameter options; the only one, whether to keep the value plain during encryption,
 * defaults to false.
 */
package com.zalvono.sylibx.syapi.request;

/*
 * @ingroup sylibx-syapi
 * @brief Attributes for request parameter
 */
public class RequestParamAttributes {
    boolean mToKeepPlainInEncryption;
    public void setToKeepPlainInEncryption(boolean value) {
        mToKeepPlainInEncryption = value;
    }

    public boolean isToKeepPlainInEncryption() {
        return mToKeepPlainInEncryption;
    }
}
