package com.zalvono.sylib.security;

import android.content.Context;

import com.zalvono.sylib.security.data.CipherData;
import com.zalvono.sylib.security.data.KsCipherData;

/**
 * KeyStoreHelper with its own key, handing out KsCipherData. get gives null when the device's
 * KeyStore cannot make the key.
 */
public class KsHelper extends KeyStoreHelper {
    private static KsHelper sInstance;

    private KsHelper(String alias) {
        super(alias);
    }

    public static synchronized KsHelper get(Context context) {
        if (sInstance == null) {
            KsHelper helper = new KsHelper(context.getPackageName() + ".KsHelper");
            try {
                helper.getOrCreateKey();
            } catch (Exception e) {
                return null;
            }
            sInstance = helper;
        }
        return sInstance;
    }

    @Override
    public KsCipherData encrypt(String plainText) {
        CipherData cipherData = super.encrypt(plainText);
        return cipherData == null ? null : new KsCipherData(cipherData.getIv(), cipherData.getData());
    }

    public String decryptAsString(KsCipherData cipherData, String defaultValue) {
        String plainText = decryptAsString(cipherData);
        return plainText != null ? plainText : defaultValue;
    }

    /** The text encrypted and encoded for keeping; the text itself when the device's KeyStore cannot be used. */
    public static String encryptOrPlain(Context context, String text) {
        KsHelper helper = get(context);
        KsCipherData cipherData = helper == null ? null : helper.encrypt(text);
        return cipherData == null ? text : cipherData.getEncoded();
    }

    /** The text that encryptOrPlain kept: decrypted when it is encrypted, else as it is. */
    public static String decryptOrPlain(Context context, String kept) {
        KsCipherData cipherData = KsCipherData.fromEncoded(kept);
        if (cipherData == null) return kept;
        KsHelper helper = get(context);
        return helper == null ? kept : helper.decryptAsString(cipherData, "");
    }
}
