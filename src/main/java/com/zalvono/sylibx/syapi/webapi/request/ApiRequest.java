package com.zalvono.sylibx.syapi.webapi.request;

import com.zalvono.sylibx.syapi.request.RequestParams;
import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.net.Api;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.ApiRetriever;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web API request as ConnectionManager sends it: its params, the HTTP headers to add and, for an
 * encrypted request, the cipher its params are encrypted with.
 */
public abstract class ApiRequest extends AbstractApiRequest {
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private EncryptionCipherData mEncryptionCipher;

    protected ApiRequest(String apiName) {
        super(apiName);
    }

    protected ApiRequest(String apiName, boolean isForJsonFormat) {
        super(apiName, isForJsonFormat);
    }

    @Override
    protected void generateRequestParams() {
        mRequestParams = new RequestParams();
    }

    protected <T> ApiRequestCall<T> generateCall(Class<T> returnType) {
        return new ApiRequestCall<>(ApiRequestCall.Type.Normal, this, returnType);
    }

    /**
     * Runs before the request is written, with the server's APIs at hand.
     */
    void prepare(ApiRetriever apiRetriever) {
    }

    public void putHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void putEncryptionCipher(EncryptionCipherData encryptionCipher) {
        mEncryptionCipher = encryptionCipher;
    }

    public EncryptionCipherData getEncryptionCipher() {
        return mEncryptionCipher;
    }

    /**
     * An API the server did not list counts as one known at version 1 only.
     */
    public int retrieveVersion(ApiRetriever apiRetriever) {
        Api api = apiRetriever.retrieve(getApiName());
        return mVersionComputer.computeVersion(api != null ? api : new Api(1, 1, null));
    }
}
