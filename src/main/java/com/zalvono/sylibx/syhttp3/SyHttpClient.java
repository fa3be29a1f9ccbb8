/*
 * Builds the OkHttpClient lazily from a base client plus the settings held here. Any setter or
 * addInterceptor clears the cached client, and the next getClient rebuilds it. The built client
 * runs the relay interceptor first, then the version retry, then the added interceptors in the
 * order they were added. Settings and the cached client are guarded by this object's lock, and
 * each call uses whichever client was current when newCall ran. The retry inspects at most 4096
 * bytes of an answer without consuming it, and only form bodies are ever resent.
 */
package com.zalvono.sylibx.syhttp3;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.CookieHandler;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttp client with its settings kept apart, so that they can change after it is made. Every
 * request goes through the relay first, which records the kind of connection it used. With
 * verifyCertificate off, any server certificate is accepted; a SynoCertificateInterceptor then
 * checks it against the one first seen. A request may name, in the header
 * x-syhttp3-auto-retry-with-supported-versions, the versions it can be sent with (as [1,2]): the
 * header is not sent, and while the server answers that the version is not supported (error 104)
 * the form is sent again with the next of them.
 */
public class SyHttpClient {
    private static final String HEADER_AUTO_RETRY_VERSIONS = "x-syhttp3-auto-retry-with-supported-versions";
    /**
     * The web API error code the retry loop looks for in the answer's error object.
     */
    private static final int ERROR_NOT_SUPPORTED_VERSION = 104;

    /**
     * mBase holds the timeouts and other OkHttp settings; mClient is the client derived from it,
     * null whenever it must be rebuilt.
     */
    private OkHttpClient mBase;
    private OkHttpClient mClient;
    private final List<Interceptor> mInterceptors = new ArrayList<>();
    private CookieHandler mCookieHandler;
    /**
     * Verification stays on unless the constructor or setter turns it off.
     */
    private boolean mVerifyCertificate = true;

    public SyHttpClient() {
        this(new OkHttpClient());
    }

    /**
     * this() makes the base client first and the flag is set after; no client is built yet, so the
     * flag takes effect at the first getClient.
     */
    public SyHttpClient(boolean verifyCertificate) {
        this();
        mVerifyCertificate = verifyCertificate;
    }

    public SyHttpClient(OkHttpClient client) {
        mBase = client;
    }

    public synchronized OkHttpClient getClient() {
        if (mClient == null) {
            // newBuilder shares the base client's connection pool and dispatcher, so every rebuilt
            // client runs its calls on the same dispatcher.
            OkHttpClient.Builder builder = mBase.newBuilder();
            // Index 0 puts the relay outermost, so it sees each request once, and the retry's
            // extra sends pass only through the interceptors after it.
            builder.interceptors().add(0, RelayUtil::proceed);
            builder.interceptors().add(1, SyHttpClient::retryWithSupportedVersions);
            // Added interceptors come after the two fixed ones, so each resend by the retry passes
            // through them again.
            builder.interceptors().addAll(mInterceptors);
            // Without a handler the base client's own cookie jar stays in use.
            if (mCookieHandler != null) builder.cookieJar(new JavaNetCookieJar(mCookieHandler));
            // trustAll replaces the builder's socket factory and hostname verifier, so the base
            // client's TLS settings are not used while verification is off.
            if (!mVerifyCertificate) trustAll(builder);
            mClient = builder.build();
        }
        return mClient;
    }

    public Call newCall(Request request) {
        return getClient().newCall(request);
    }

    public synchronized void addInterceptor(Interceptor interceptor) {
        mInterceptors.add(interceptor);
        // Clearing the cache makes the next getClient rebuild with the new interceptor; calls
        // already made keep the client they started on.
        mClient = null;
    }

    public synchronized CookieHandler getCookieHandler() {
        return mCookieHandler;
    }

    public synchronized void setCookieHandler(CookieHandler cookieHandler) {
        mCookieHandler = cookieHandler;
        mClient = null;
    }

    public synchronized void setConnectTimeout(long timeout, TimeUnit unit) {
        // Timeouts go into mBase rather than the cached client, so they carry over to every
        // rebuild.
        mBase = mBase.newBuilder().connectTimeout(timeout, unit).build();
        mClient = null;
    }

    public synchronized void setReadTimeout(long timeout, TimeUnit unit) {
        mBase = mBase.newBuilder().readTimeout(timeout, unit).build();
        mClient = null;
    }

    public synchronized boolean getVerifyCertificate() {
        return mVerifyCertificate;
    }

    public synchronized void setVerifyCertificate(boolean verifyCertificate) {
        mVerifyCertificate = verifyCertificate;
        mClient = null;
    }

    /**
     * Cancels the queued and running calls whose request carries this tag.
     */
    public void cancel(Object tag) {
        // Since all rebuilt clients share one dispatcher, calls started on an earlier client are
        // found too. With no calls nothing happens; a null tag throws a NullPointerException at
        // the first call checked.
        List<Call> calls = new ArrayList<>(getClient().dispatcher().queuedCalls());
        calls.addAll(getClient().dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    private static Response retryWithSupportedVersions(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String versions = request.header(HEADER_AUTO_RETRY_VERSIONS);
        // Requests without the header are sent once, untouched.
        if (versions == null) return chain.proceed(request);
        // The header is removed before the first send, and every resend is built from this
        // stripped request, so the server never sees it.
        request = request.newBuilder().removeHeader(HEADER_AUTO_RETRY_VERSIONS).build();
        Response response = chain.proceed(request);
        // Example: with header [1,2], a form sent with version=3 and answered with error 104 is
        // resent with version 1, then with 2 if that also gets 104. After the last entry, the last
        // response is returned whatever its error.
        for (int version : new Gson().fromJson(versions, int[].class)) {
            // The loop ends at the first body that is not a form, or at the first answer that is
            // not error 104.
            if (!(request.body() instanceof FormBody) || !isNotSupportedVersion(response)) break;
            FormBody form = (FormBody) request.body();
            FormBody.Builder retried = new FormBody.Builder();
            boolean isOtherVersion = false;
            for (int i = 0; i < form.size(); i++) {
                boolean isVersion = "version".equals(form.name(i));
                // Set only when a field named version exists and its value differs from this
                // entry, compared as decoded text.
                isOtherVersion |= isVersion && !form.value(i).equals(String.valueOf(version));
                // Other names and values are copied in encoded form, so they are resent byte for
                // byte; the version is plain digits and needs no encoding.
                retried.addEncoded(form.encodedName(i), isVersion ? String.valueOf(version) : form.encodedValue(i));
            }
            // An entry equal to the version just sent, or a form with no version field, is skipped
            // without a send. For example, [2,3] after version 2 failed goes straight to 3.
            if (!isOtherVersion) continue;
            // The failed response is closed before the next send so its connection is released.
            response.close();
            // post() replaces the body with the new form and keeps the URL and the remaining
            // headers.
            request = request.newBuilder().post(retried.build()).build();
            response = chain.proceed(request);
        }
        return response;
    }

    private static boolean isNotSupportedVersion(Response response) throws IOException {
        try {
            // peekBody copies at most 4096 bytes and leaves the body for the caller, so a longer
            // answer is cut and may fail to parse. An IOException while peeking is not caught and
            // fails the call.
            JsonObject error = new Gson().fromJson(response.peekBody(4096).string(), JsonObject.class).getAsJsonObject("error");
            return error != null && error.get("code").getAsInt() == ERROR_NOT_SUPPORTED_VERSION;
        } catch (RuntimeException e) {
            // A body that is not JSON, an empty body, a missing or non-numeric code, or a
            // truncated answer all land here, so the loop stops and returns that response.
            return false;
        }
    }

    private static void trustAll(OkHttpClient.Builder builder) {
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            // The same trust manager is given to OkHttp along with the factory, and the hostname
            // verifier accepts every name, so neither the chain nor the host is checked while
            // verification is off.
            builder.sslSocketFactory(context.getSocketFactory(), trustManager).hostnameVerifier((host, session) -> true);
        } catch (Exception e) {
            // Setup errors become unchecked and surface from getClient.
            throw new IllegalStateException(e);
        }
    }
}
