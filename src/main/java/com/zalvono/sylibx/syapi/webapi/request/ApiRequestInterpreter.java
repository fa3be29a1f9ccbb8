/*
 * Turns an ApiRequest into an OkHttp body or a URL query string. Every path first calls the
 * request's prepare with the API retriever, then writes the api, method and version fields ahead
 * of the params. In the form path, each param is rendered by interpreteJsonValue. When a cipher is
 * set, every param not marked to stay plain is collected and replaced by what CgiEncryption
 * returns for them, placed after the plain ones. The cipher is state of the interpreter, so it
 * applies to every request written until setForEncryption is called again. For multipart bodies
 * this class adds only the api fields and leaves the params to the base class.
 */
package com.zalvono.sylibx.syapi.webapi.request;

import com.google.gson.JsonElement;
import com.zalvono.sylibx.syapi.request.AbstractRequestInterpreter;
import com.zalvono.sylibx.syapi.request.RequestParamAttributes;
import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.net.ApiRetriever;
import com.zalvono.sylibx.syhttp3.requestBody.SyMultipartBuilder;
import com.zalvono.sylibx.syhttp3.util.CgiEncryption;

import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Writes a web API request: api, method and the version picked from the server's APIs, then its
 * params. With a cipher, the params not kept plain go encrypted in the cipher's one field, as the
 * login sends its password.
 */
public class ApiRequestInterpreter extends AbstractRequestInterpreter<ApiRequest> {
    /**
     * These three field names lead every form, multipart body and query written here.
     */
    private static final String API = "api";
    private static final String METHOD = "method";
    private static final String VERSION = "version";

    private final ApiRetriever mApiRetriever;
    /**
     * Null means no encryption; a value set here stays in force for every later request until
     * replaced.
     */
    private EncryptionCipherData mEncryptionCipherData;

    public ApiRequestInterpreter(ApiRetriever apiRetriever) {
        mApiRetriever = apiRetriever;
    }

    /**
     * @param encryptionCipherData null to send the params plain
     */
    public void setForEncryption(EncryptionCipherData encryptionCipherData) {
        mEncryptionCipherData = encryptionCipherData;
    }

    @Override
    public RequestBody generateRequestBody(ApiRequest request, Observer<Long> observer) {
        // prepare runs before the base class writes anything, so whatever it sets on the request
        // from the server's APIs is in the body.
        request.prepare(mApiRetriever);
        return super.generateRequestBody(request, observer);
    }

    /**
     * The same fields as the form body, as a URL query.
     */
    public String computeQuery(ApiRequest request) {
        request.prepare(mApiRetriever);
        // The query reuses the form writer, encryption included, so query and form body carry the
        // same fields in the same order.
        FormBody.Builder builder = new FormBody.Builder();
        writeRequestToFormEncodingBuilder(builder, request);
        FormBody form = builder.build();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Example: fields api=X, method=get and version=2 give "api=X&method=get&version=2",
            // with an ampersand before every field but the first. Names and values come from the
            // FormBody already percent-encoded.
            query.append(i == 0 ? "" : "&").append(form.encodedName(i)).append('=').append(form.encodedValue(i));
        }
        return query.toString();
    }

    @Override
    protected void writeRequestToFormEncodingBuilder(FormBody.Builder builder, ApiRequest request) {
        // The list starts with api, method and version, so these three are never encrypted and
        // always come first.
        List<Pair<String, String>> fields = computeApiFields(request);
        List<Pair<String, String>> toEncrypt = new ArrayList<>();
        for (Map.Entry<String, JsonElement> param : request.getParamsCopy().entrySet()) {
            Pair<String, String> field = new Pair<>(param.getKey(), interpreteJsonValue(param.getValue(), request.isForJsonFormat()));
            RequestParamAttributes attributes = request.getParamAttributes(param.getKey());
            // A param without attributes counts as not kept plain, so with a cipher set it is
            // encrypted.
            boolean isKeptPlain = attributes != null && attributes.isToKeepPlainInEncryption();
            (mEncryptionCipherData == null || isKeptPlain ? fields : toEncrypt).add(field);
        }
        // Without a cipher toEncrypt stays empty, so encrypt, which reads the cipher, is never
        // reached.
        if (!toEncrypt.isEmpty()) {
            fields.addAll(encrypt(toEncrypt));
        }
        for (Pair<String, String> field : fields) {
            builder.add(field.getFirst(), field.getSecond());
        }
    }

    @Override
    protected void writeRequestToSyMultipartBuilder(SyMultipartBuilder builder, ApiRequest request, Observer<Long> observer) {
        // The api fields become the first form-data parts, before the base class adds the params.
        for (Pair<String, String> field : computeApiFields(request)) {
            builder.addFormDataPart(field.getFirst(), field.getSecond());
        }
        super.writeRequestToSyMultipartBuilder(builder, request, observer);
    }

    private List<Pair<String, String>> computeApiFields(ApiRequest request) {
        List<Pair<String, String>> fields = new ArrayList<>();
        fields.add(new Pair<>(API, request.getApiName()));
        fields.add(new Pair<>(METHOD, request.getMethod()));
        // retrieveVersion falls back to an API known only at version 1 when the server did not
        // list this one, so the field is never missing.
        fields.add(new Pair<>(VERSION, String.valueOf(request.retrieveVersion(mApiRetriever))));
        return fields;
    }

    private List<Pair<String, String>> encrypt(List<Pair<String, String>> params) {
        try {
            // A fresh CgiEncryption is loaded on each call from the current cipher's public key,
            // cipher key, token and time bias.
            CgiEncryption cgiEncryption = new CgiEncryption();
            cgiEncryption.setPublicKeyFromB64PKCS(mEncryptionCipherData.getPublicKey());
            cgiEncryption.setCipherText(mEncryptionCipherData.getCipherKey());
            cgiEncryption.setCipherToken(mEncryptionCipherData.getCipherToken());
            cgiEncryption.setTimeBias(mEncryptionCipherData.getTimeBias());
            return cgiEncryption.encryptFromParamList(params);
        } catch (Exception e) {
            // Any failure becomes an unchecked IllegalStateException with the cause kept, so
            // writing stops rather than sending those params plain.
            throw new IllegalStateException("cannot encrypt the params of the request", e);
        }
    }
}
