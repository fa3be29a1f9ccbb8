/*
 * Carries one encryption result so it can be stored as a single string and parsed back; the arrays
 * are kept as passed in, not copied.
 */
package com.zalvono.sylib.security.data;

import java.util.Base64;

/**
 * An IV and the data encrypted with it; encoded as "base64(iv):base64(data)".
 */
public class CipherData {
    private final byte[] mIv;
    private final byte[] mData;

    public CipherData(byte[] iv, byte[] data) {
        mIv = iv;
        mData = data;
    }

    public byte[] getIv() {
        return mIv;
    }

    public byte[] getData() {
        return mData;
    }

    public String getEncoded() {
        return Base64.getEncoder().encodeToString(mIv) + ":" + Base64.getEncoder().encodeToString(mData);
    }

    /**
     * @return null when the text is not an encoded CipherData
     */
    public static CipherData fromEncoded(String encoded) {
        byte[][] parts = decode(encoded);
        return parts == null ? null : new CipherData(parts[0], parts[1]);
    }

    protected static byte[][] decode(String encoded) {
        if (encoded == null) return null;
        // Limit -1 keeps empty trailing parts, so "abc:" yields two parts rather than one; since
        // Base64 has no colon, any count other than 2 means the text is not this encoding, such as
        // a plain value.
        String[] parts = encoded.split(":", -1);
        if (parts.length != 2) return null;
        try {
            return new byte[][]{Base64.getDecoder().decode(parts[0]), Base64.getDecoder().decode(parts[1])};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
