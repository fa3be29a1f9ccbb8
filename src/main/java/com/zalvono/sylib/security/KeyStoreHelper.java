/*
 * One shared instance per process encrypts and decrypts with the single key named by its alias;
 * subclasses pass their own alias to the protected constructor and so get a separate key. Each
 * call builds a new Cipher, and the IV picked during encryption travels in CipherData because
 * decryption cannot work without it.
 */
package com.zalvono.sylib.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.zalvono.sylib.security.data.CipherData;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text with an AES-256-GCM key kept in the device's Android KeyStore, made on first use.
 * A failure gives null.
 */
public class KeyStoreHelper {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static KeyStoreHelper sInstance;

    private final String mAlias;

    protected KeyStoreHelper(String alias) {
        mAlias = alias;
    }

    /**
     * Synchronized so concurrent first calls make only one instance; the alias comes from the
     * first caller's package name and later contexts are ignored.
     */
    public static synchronized KeyStoreHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new KeyStoreHelper(context.getPackageName() + ".KeyStoreHelper");
        }
        return sInstance;
    }

    public CipherData encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            // No IV is passed to init, so the cipher generates a fresh one, which must be read
            // after init and kept beside the ciphertext.
            return new CipherData(cipher.getIV(), cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    public String decryptAsString(CipherData cipherData) {
        if (cipherData == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 128-bit tag length must match the tag made at encryption; a wrong IV, another
            // key or altered data fails the tag check, and that exception becomes null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, cipherData.getIv()));
            return new String(cipher.doFinal(cipherData.getData()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    protected synchronized SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // The Android KeyStore must be loaded before any lookup; it takes no stream or password,
        // hence null.
        keyStore.load(null);
        Key key = keyStore.getKey(mAlias, null);
        // An existing key is reused so text encrypted earlier stays readable; only a missing key
        // leads to generation.
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(mAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
