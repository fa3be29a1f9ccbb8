/*
 * Same encoding as CipherData; fromEncoded reuses decode so parsed parts come back typed as
 * KsCipherData for KsHelper.
 */
package com.zalvono.sylib.security.data;

/**
 * CipherData of KsHelper.
 */
public class KsCipherData extends CipherData {

    public KsCipherData(byte[] iv, byte[] data) {
        super(iv, data);
    }

    public static KsCipherData fromEncoded(String encoded) {
        byte[][] parts = decode(encoded);
        return parts == null ? null : new KsCipherData(parts[0], parts[1]);
    }
}
