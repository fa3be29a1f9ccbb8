package com.zalvono.sylibx.syhttp3.util;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;

/**
 * Encrypts form parameters with what SYNO.API.Encryption getinfo hands out: the server's RSA public
 * key (base64 of its DER form), the name of the form field that carries the encrypted parameters
 * (cipherText), the name of the parameter that carries the client's time in server seconds
 * (cipherToken), and the server time that gives the bias. The parameters, with that time, are
 * URL-encoded and encrypted with a new AES-256-GCM key; the key is encrypted with RSA. The field's
 * value is the JSON {"rsa": base64 of the encrypted key, "aes": base64 of the 12-byte IV and the
 * encrypted form}.
 */
public class CgiEncryption {
    private PublicKey mPublicKey;
    private String mCipherText;
    private String mCipherToken;
    private int mTimeBias;

    public void setPublicKeyFromB64PKCS(String publicKey) throws GeneralSecurityException {
        mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    }

    public String getCipherText() {
        return mCipherText;
    }

    public void setCipherText(String cipherText) {
        mCipherText = cipherText;
    }

    public void setCipherToken(String cipherToken) {
        mCipherToken = cipherToken;
    }

    public void setTimeBias(int timeBias) {
        mTimeBias = timeBias;
    }

    /**
     * @return one pair: the cipherText field name and the encrypted parameters
     */
    public List<Pair<String, String>> encryptFromParamList(List<Pair<String, String>> params) throws GeneralSecurityException, IOException {
        List<Pair<String, String>> all = new ArrayList<>(params);
        if (mCipherToken != null) {
            all.add(new Pair<>(mCipherToken, String.valueOf(System.currentTimeMillis() / 1000 + mTimeBias)));
        }
        StringBuilder form = new StringBuilder();
        for (Pair<String, String> param : all) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getFirst(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getSecond(), "UTF-8"));
        }
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = aes.doFinal(form.toString().getBytes(StandardCharsets.UTF_8));
        byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
        System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, mPublicKey);
        JsonObject json = new JsonObject();
        json.addProperty("rsa", Base64.getEncoder().encodeToString(rsa.doFinal(key)));
        json.addProperty("aes", Base64.getEncoder().encodeToString(ivAndEncrypted));
        return Collections.singletonList(new Pair<>(mCipherText, json.toString()));
    }
}
