/*
 * Manages the HTTP side of calls to a server's web API, whose endpoints sit under a "webapi" path
 * segment of the connection URL. A lazily built shared client, bound to the given cookie store,
 * sends each call. doRequest sends each call down one of its normal, debug, download or upload
 * paths and turns parse failures into a {"success":false} result. Downloads stream into a
 * temporary or resumable file and report progress through a ProgressObserver. When several
 * candidate URLs exist, setupUrl probes them in parallel and keeps the first usable one.
 * Login-error state is published through an Rx subject, and registered request works can be
 * cancelled together.
 */
package com.zalvono.sylibx.syapi.webapi.net;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.zalvono.sylib.util.IOUtils;
import com.zalvono.sylibx.syapi.net.ProgressObserver;
import com.zalvono.sylibx.syapi.webapi.data.ConnectData;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylibx.syapi.webapi.request.ApiInfo;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequestInterpreter;
import com.zalvono.sylibx.syapi.webapi.vos.DownloadVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.ApiResponseVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.vos.response.DownloadResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.AbstractApiRequestWork;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.sycertificatemanager.interceptor.SynoCertificateInterceptor;
import com.zalvono.sylibx.syhttp3.SyHttpClient;
import com.zalvono.sylibx.syhttp3.relay.RelayException;
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * Handle network connection.
 * <p>
 * Required: Internet permission
 * <uses-permission android:name="android.permission.INTERNET" />
 */
public class ConnectionManager {

    /**
     * BUFFER_SIZE sizes both the read buffer and the BufferedInputStream wrapper in copy.
     */
    private static final String LOG_TAG = "ConnectionManager";
    private static final String CHARSET_UTF_8 = "UTF-8";
    private static final int BUFFER_SIZE = 4096;

    // Header keys
    public static final String HEADER_RANGE = "RANGE";

    /**
     * Both timeouts are in milliseconds (120000 ms is two minutes) and apply to the shared client
     * and to each temporary probe client.
     */
    public static final int CONN_TIMEOUT = 120000;
    public static final int READ_TIMEOUT = 120000;

    /**
     * Path segment placed between the server URL and an API's path, e.g. computePath yields
     * "/webapi/" followed by that path.
     */
    private static final String BASE_URL = "webapi";

    /**
     * HttpClient
     */
    private volatile SyHttpClient mHttpClient;
    /**
     * Guards the double-checked creation in getHttpClient; mHttpClient is volatile so a client
     * published under this lock is seen whole by other threads.
     */
    private final Object mHttpClientLock = new Object();
    /**
     * Filled lazily from ConnectionRecoverManager.getInstance; it stays null, and is fetched again
     * on the next call, while getInstance returns null.
     */
    private ConnectionRecoverManager mConnectionRecoverManager;

    /**
     * ConnectData
     */
    private ConnectData mConnectData;

    /**
     * Context
     */
    private Context mContext;

    /**
     * CookieStore
     */
    private CookieStore mCookieStore;

    /**
     * login exception
     */
    private NotLoginException mNotLoginException;

    /**
     * Emits only true, so it signals that the login state changed, not what it changed to; as a
     * PublishSubject it gives subscribers only emissions made after they subscribe.
     */
    private Subject<Boolean> mSubjectLoginStatusChanged = PublishSubject.create();

    /**
     * Guarded by synchronizing on the list itself in the add, remove and cancel methods.
     */
    private final List<AbstractApiRequestWork> mCurrentWorkingWorkList = new ArrayList<>();

    /**
     * Construct ConnectionManager
     *
     * @param context     the Context
     * @param cookieStore the CookieStore
     */
    public ConnectionManager(Context context, CookieStore cookieStore) {
        // The cookie store becomes the store behind every shared client's CookieManager and is
        // also read directly by getSessionId and getCookieStrings.
        mContext = context;
        mCookieStore = cookieStore;
    }

    /**
     * Get the Context
     *
     * @return the Context
     */
    protected final Context getContext() {
        return mContext;
    }

    /**
     * Get the CookieStore
     *
     * @return the CookieStore
     */
    private CookieStore getCookieStore() {
        return mCookieStore;
    }

    /**
     * Subscribers receive true after each setLoginException or clearLoginException call made after
     * they subscribe.
     */
    public Observable<Boolean> getObservableLoginStatusChanged() {
        return mSubjectLoginStatusChanged;
    }

    private void notifyLoginStatusChanged() {
        mSubjectLoginStatusChanged.onNext(true);
    }

    /**
     * Set login exception
     *
     * @param exception the NotLoginException
     */
    public void setLoginException(NotLoginException exception) {
        // Passing null leaves no login exception, as clearLoginException does, and still notifies
        // subscribers.
        mNotLoginException = exception;
        notifyLoginStatusChanged();
    }

    /**
     * Whether login exception exists
     *
     * @return true if login exception exists otherwise false
     */
    public boolean isWithLoginException() {
        return (mNotLoginException != null);
    }

    /**
     * Whether login exception exists, but not QC or Certificate exception
     *
     * @return true if login exception exists, and not QC or Certificate exception otherwise false
     */
    public boolean isWithNonQCNorCertificateLoginException() {
        // Example: an exception whose isQuickConnectFailed is true gives false here even though
        // isWithLoginException is true; only an exception that is neither quick-connect nor
        // certificate related gives true.
        return (isWithLoginException() && !mNotLoginException.isQuickConnectFailed() &&
            !mNotLoginException.isCertificateDiffer());
    }

    /**
     * Clear login exception
     */
    public void clearLoginException() {
        mNotLoginException = null;
        notifyLoginStatusChanged();
    }

    /**
     * Get login exception
     *
     * @return the NotLoginException or null
     */
    public NotLoginException getLoginException() {
        return mNotLoginException;
    }

    /**
     * Add a working {@link AbstractApiRequestWork}
     * @param work
     */
    public void addWorkingWork(AbstractApiRequestWork work) {
        synchronized (mCurrentWorkingWorkList) {
            mCurrentWorkingWorkList.add(work);
        }
    }

    /**
     * Remove a working {@link AbstractApiRequestWork}
     * @param work
     */
    public void removeWorkingWork(AbstractApiRequestWork work) {
        synchronized (mCurrentWorkingWorkList) {
            mCurrentWorkingWorkList.remove(work);
        }
    }

    /**
     * Cancel the working {@link AbstractApiRequestWork}
     */
    public void cancelAllWorkingWork() {
        synchronized (mCurrentWorkingWorkList) {
            // cancel runs on each registered work while the lock is held, so concurrent add or
            // remove calls wait until every cancel has returned.
            for (AbstractApiRequestWork work : mCurrentWorkingWorkList)
                work.cancel();
        }
    }

    /**
     * Sends a GET for the given URL through the shared client's OkHttpClient and writes the whole
     * response body into the sink; failures are printed and rethrown unchanged.
     */
    public void doRequest(String url, final BufferedSink sink) throws IOException {
        OkHttpClient httpClient = getHttpClient().getClient();
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = httpClient.newCall(request).execute();
            sink.writeAll(response.body().source());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Do ApiRequestCall.
     *
     * @param workEnv          the WorkEnvironment
     * @param call             the ApiRequestCall
     * @param progressObserver optional ProgressObserver
     * @param <ResultVo>       ResultVo extends BasicResponseVo
     * @return the ResultVo(extends BasicResponseVo) responded from server
     * @throws IOException
     * @throws NoApiException
     */
    public <ResultVo extends BasicResponseVo> ResultVo doRequest(WorkEnvironment workEnv, ApiRequestCall<ResultVo> call, ProgressObserver progressObserver) throws IOException, NoApiException {
        // Checks the call type in order normal, debug, download, upload, dummy; a dummy call sends
        // nothing and returns a parsed {"success":true} at once.
        ResultVo result = null;
        if (call.isTypeNormal()) {
            result = doNormalRequest(workEnv, call, progressObserver);
        } else if (call.isTypeDebug()) {
            result = doDebugRequest(workEnv, call, progressObserver);
        } else if (call.isTypeDownload()) {
            result = doDownloadRequest(workEnv, call, progressObserver);
        } else if (call.isTypeUpload()) {
            result = doUploadRequest(workEnv, call, progressObserver);
        } else if (call.isTypeDummy()) {
            Class<ResultVo> clazz = call.getReturnType();
            StringReader stringReader = new StringReader(fakeSuccessDownloadResponse);
            result = new Gson().fromJson(stringReader, clazz);
            return result;
        }
        // Reached with null when the debug or download path returned null or the call matched no
        // type; the caller then gets a {"success":false} result instead of null.
        if (result == null) {
            Class<ResultVo> clazz = call.getReturnType();
            StringReader stringReader = new StringReader(fakeFailureDownloadResponse);
            result = new Gson().fromJson(stringReader, clazz);
        }
        return result;
    }

    /**
     * Do normal ApiRequestCall.
     *
     * @param workEnv          the WorkEnvironment
     * @param call             the ApiRequestCall
     * @param progressObserver optional ProgressObserver
     * @param <ResultVo>       ResultVo extends BasicResponseVo
     * @return the ResultVo(extends BasicResponseVo) responded from server
     * @throws IOException
     * @throws NoApiException
     */
    private <ResultVo extends BasicResponseVo> ResultVo doNormalRequest(WorkEnvironment workEnv, ApiRequestCall<ResultVo> call, ProgressObserver progressObserver) throws IOException, NoApiException {
        // IOException and NoApiException from sendRequest propagate; only JSON parse errors are
        // logged and turned into the failure result built after the try.
        ApiRequest request = call.getRequest();
        Class<ResultVo> clazz = call.getReturnType();
        InputStream is = null;
        JsonReader jsonReader = null;
        try {
            Response response = sendRequest(workEnv, request, progressObserver);
            is = response.body().byteStream();
            // The response body is decoded as UTF-8 and parsed by Gson as a stream, without
            // reading it into a string first.
            jsonReader = new JsonReader(new InputStreamReader(is, CHARSET_UTF_8));
            return new Gson().fromJson(jsonReader, clazz);
        } catch (MalformedJsonException e) {
            Log.e(LOG_TAG, "MalformedJsonException: ", e);
        } catch (JsonSyntaxException e) {
            Log.e(LOG_TAG, "JsonSyntaxException: ", e);
        } finally {
            IOUtils.closeSilently(is);
            IOUtils.closeSilently(jsonReader);
        }
        // Only reached after a caught parse exception, because the try block returns on success.
        StringReader stringReader = new StringReader(fakeFailureDownloadResponse);
        return new Gson().fromJson(stringReader, clazz);
    }

    /**
     * Do debug ApiRequestCall.
     *
     * @param workEnv    the WorkEnvironment
     * @param call       the ApiRequestCall
     * @param consumer   optional ProgressObserver
     * @param <ResultVo> ResultVo extends BasicResponseVo
     * @return the ResultVo(extends BasicResponseVo) responded from server
     * @throws IOException
     * @throws NoApiException
     */
    private <ResultVo extends BasicResponseVo> ResultVo doDebugRequest(WorkEnvironment workEnv, ApiRequestCall<ResultVo> call, ProgressObserver consumer) throws IOException, NoApiException {
        // Logs both the outgoing request body and the full response text, then parses the text; a
        // MalformedJsonException yields null, which doRequest replaces with the failure result,
        // while other exceptions propagate.
        ApiRequest request = call.getRequest();
        Class<ResultVo> clazz = call.getReturnType();
        ApiRequestInterpreter interpreter = generateApiRequestInterpreter(workEnv, request);
        InputStream is = null;
        BufferedReader bufferedReader = null;
        try {
            // This body is generated only for logging; sendRequest generates its own body for the
            // real call.
            RequestBody requestBody = interpreter.generateRequestBody(request);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            BufferedSink sink = Okio.buffer(Okio.sink(os));
            requestBody.writeTo(sink);
            // The flush moves Okio's buffered bytes into the ByteArrayOutputStream; without it the
            // logged string could be empty or cut short.
            sink.flush();
            String s = os.toString();
            Log.d(LOG_TAG, s);
            Response response = sendRequest(workEnv, request, consumer);
            is = response.body().byteStream();
            bufferedReader = new BufferedReader(new InputStreamReader(is, CHARSET_UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the joined text is the JSON without newlines, which
            // Gson still parses the same.
            while ((line = bufferedReader.readLine()) != null)
                sb.append(line);
            String jsonString = sb.toString();
            logLongMessage(jsonString);
            return new Gson().fromJson(jsonString, clazz);
        } catch (MalformedJsonException e) {
            Log.e(LOG_TAG, "MalformedJsonException: ", e);
        } finally {
            IOUtils.closeSilently(is);
            IOUtils.closeSilently(bufferedReader);
        }
        return null;
    }

    /**
     * Do download ApiRequestCall.
     *
     * @param workEnv    the WorkEnvironment
     * @param call       the ApiRequestCall
     * @param consumer   optional ProgressObserver
     * @param <ResultVo> ResultVo extends BasicResponseVo
     * @return the ResultVo(extends BasicResponseVo) responded from server
     * @throws IOException
     * @throws NoApiException
     */
    private <ResultVo extends BasicResponseVo> ResultVo doDownloadRequest(WorkEnvironment workEnv, ApiRequestCall<ResultVo> call,
                                                                          ProgressObserver consumer) throws IOException, NoApiException {
        // Works only when the return type is DownloadResponseVo; any other type gets null, which
        // doRequest turns into the failure result.
        ApiRequest request = call.getRequest();
        Class<ResultVo> clazz = call.getReturnType();
        boolean recoverable = call.isTypeRecoverable();
        String path = request.getDownloadFileName();
        File temp;

        if (clazz.equals(DownloadResponseVo.class)) {
            // A recoverable download writes straight into the final path and asks the server to
            // resume from its current length; example: 1048576 bytes already on disk give
            // "bytes=1048576-", and a missing file gives "bytes=0-".
            if (recoverable) {
                temp = new File(path);
                File parent = temp.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                long size = temp.length();
                Log.d(LOG_TAG, "Set range header to " + size);
                request.putHeader(HEADER_RANGE, "bytes=" + size + "-");
            } else {
                // A non-recoverable download goes to a fresh file in the work environment's cache
                // directory and is renamed to the final path in doneWithRecoverable.
                temp = File.createTempFile("temp.", ".download", workEnv.getCacheDir());
            }

            DownloadVo downloadVo = new DownloadVo();
            long totalBytes = 0;
            Response response = sendRequest(workEnv, request, consumer);
            Headers headers = response.headers();
            handleResponseHeaders(headers, consumer);
            Map<String, List<String>> map = headers.toMultimap();
            // The observer judges from the response headers whether the download failed; with no
            // observer no such check runs.
            boolean withError = (consumer != null) && ((consumer.isWithDownloadingError(map)));
            ResponseBody body = response.body();
            // On a header-reported error nothing is copied, the body is closed and the file is
            // removed, so the result is {"success":false} with size 0.
            if (withError) {
                body.close();
                if (temp.exists())
                    temp.delete();
                else
                    Log.e(LOG_TAG, "Failed to delete " + temp.getPath() + " after download error.");
            } else {
                InputStream is = body.byteStream();
                try {
                    // copy returns the total length including any bytes that were already present
                    // when a Range header was set.
                    totalBytes = copy(request, is, temp, consumer);
                } catch (IOException e) {
                    if (consumer != null)
                        consumer.onError(e);
                    // A cut download is not put in place as if it were whole; a cancelled one is
                    // deleted below.
                    if (!request.isCanceled())
                        throw e;
                } finally {
                    IOUtils.closeSilently(is);
                }

                File finish = new File(path);
                // For a recoverable download temp is the final file itself, so a cancelled one
                // removes the partial data as well.
                if (!request.isCanceled()) {
                    doneWithRecoverable(recoverable, finish, temp, consumer);
                } else if (temp.exists()) {
                    temp.delete();
                } else {
                    Log.e(LOG_TAG, "Failed to delete " + temp.getPath() + " after cancel due to it doesn't exist.");
                }
            }
            // Success here only means no header error was reported; filePathTemp equals filePath
            // for recoverable downloads.
            String responseString = (withError) ? fakeFailureDownloadResponse : fakeSuccessDownloadResponse;
            downloadVo.filePathTemp = temp.getPath();
            downloadVo.filePath = path;
            downloadVo.size = totalBytes;

            Gson g = new Gson();
            DownloadResponseVo resultVo = g.fromJson(responseString, DownloadResponseVo.class);
            resultVo.setDownloadVo(downloadVo);
            // The unchecked cast holds because this branch is entered only when clazz equals
            // DownloadResponseVo.class.
            return (ResultVo) resultVo;
        }
        return null;
    }

    /**
     * Fixed JSON bodies that Gson parses into the requested result type; every method in this
     * class uses them for synthetic success or failure results, not only downloads.
     */
    private static final String fakeSuccessDownloadResponse = "{\"success\":true}";
    private static final String fakeFailureDownloadResponse = "{\"success\":false}";

    /**
     * Creates the final file's parent folders for non-recoverable downloads, then moves the temp
     * file into place; onComplete is sent once the temp file exists, before the rename is tried.
     */
    private void doneWithRecoverable(boolean recoverable, File finish, File temp, ProgressObserver consumer) {
        if (!recoverable) { //create folders of finish if it is from download directly request
            File parent = finish.getParentFile();
            if (parent != null)
                parent.mkdirs();
        }
        if (temp.exists()) {
            if (consumer != null) consumer.onComplete();
            if (!recoverable) {
                // If the rename fails the temp file is deleted, so no file is left behind for that
                // download.
                if (!temp.renameTo(finish)) {
                    Log.e(LOG_TAG, "Failed to rename " + temp.getPath() + " to " + finish.getPath());
                    temp.delete();
                }
            }
        } else {
            // A missing temp file is reported through onError with a FileNotFoundException and
            // logged.
            if (consumer != null)
                consumer.onError(new FileNotFoundException(temp.getPath() + " does not exist."));
            Log.e(LOG_TAG, "Failed to download " + temp.getPath() + " due to it doesn't exist.");
        }
    }

    /**
     * Handles an upload like a normal call; IOException and NoApiException propagate, a
     * MalformedJsonException gives the failure result, other parse exceptions reach the caller.
     */
    private <ResultVo extends BasicResponseVo> ResultVo doUploadRequest(WorkEnvironment workEnv, ApiRequestCall<ResultVo> call, ProgressObserver consumer) throws NoApiException, IOException {
        ApiRequest request = call.getRequest();
        Class<ResultVo> clazz = call.getReturnType();
        InputStream is = null;
        JsonReader jsonReader = null;
        try {
            Response response = sendRequest(workEnv, request, consumer);
            is = response.body().byteStream();
            jsonReader = new JsonReader(new InputStreamReader(is, CHARSET_UTF_8));
            return new Gson().fromJson(jsonReader, clazz);
        } catch (MalformedJsonException e) {
            Log.e(LOG_TAG, "MalformedJsonException: ", e);
        } finally {
            IOUtils.closeSilently(is);
            IOUtils.closeSilently(jsonReader);
        }
        StringReader stringReader = new StringReader(fakeFailureDownloadResponse);
        return new Gson().fromJson(stringReader, clazz);
    }

    /**
     * A new interpreter is made for every use and set up with the request's own encryption cipher,
     * so no cipher state carries over between requests.
     */
    private ApiRequestInterpreter generateApiRequestInterpreter(WorkEnvironment workEnv, ApiRequest request) {
        ApiManager apiMgr = workEnv.getApiManager();
        ApiRequestInterpreter interpreter = new ApiRequestInterpreter(apiMgr);
        interpreter.setForEncryption(request.getEncryptionCipher());
        return interpreter;
    }

    /**
     * Splits the message into 1000-character pieces to log them one by one; example: 2500
     * characters are logged as [0,1000), [1000,2000) and [2000,2500).
     */
    private void logLongMessage(String logMessage) {
        int max_str_length = 1000;
        for (int i = 0; i <= logMessage.length() / max_str_length; i++) {
            int start = i * max_str_length;
            int end = (i + 1) * max_str_length;
            end = end > logMessage.length() ? logMessage.length() : end;
            Log.d(LOG_TAG, logMessage.substring(start, end));
        }
    }

    /**
     * Used only to build the probe path for setupUrl, with a leading slash.
     */
    private String computePath(Api api) {
        return String.format(Locale.ENGLISH, "/%s/%s", BASE_URL, api.getPath());
    }

    /**
     * fetchAPI throws NoApiException when the API manager has no API under the request's name.
     */
    private Api getApiByRequestCall(WorkEnvironment workEnv, ApiRequestCall call) throws NoApiException {
        ApiRequest request = call.getRequest();
        ApiManager apiMgr = workEnv.getApiManager();
        return apiMgr.fetchAPI(request.getApiName());
    }

    /**
     * Compute the URL of the given work with the workEnv.
     *
     * @param workEnv the WorkEnvironment
     * @param call    the ApiRequestCall
     * @return the request URL
     */
    public String computeUrl(WorkEnvironment workEnv, ApiRequestCall call) {
        // If the API is unknown or no URL is set, the error is printed and url stays empty, so the
        // result is only "?" followed by the query.
        ApiRequest request = call.getRequest();
        String url = "";
        try {
            url = getConnectURL(getApiByRequestCall(workEnv, call)).toString();
        } catch (NoApiException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        url += "?" + generateApiRequestInterpreter(workEnv, request).computeQuery(request);
        return url;
    }

    /**
     * Builds a POST to the connection URL plus /webapi/ and the API path, with a body that reports
     * upload progress, the request tag, and every header of the request, including a Range header
     * set by the download path; the caller must close the response body.
     */
    private Response sendRequest(WorkEnvironment workEnv, ApiRequest request, ProgressObserver progressObserver) throws NoApiException, IOException {
        ApiManager apiMgr = workEnv.getApiManager();
        String url = getConnectURL(apiMgr.fetchAPI(request.getApiName())).toString();
        RequestBody requestBody = generateApiRequestInterpreter(workEnv, request).generateRequestBody(request, progressObserver);
        Request.Builder builder = new Request.Builder().url(url).post(requestBody).tag(request.getTag());
        for (Map.Entry<String, String> entry : request.getHeaders().entrySet())
            builder.addHeader(entry.getKey(), entry.getValue());
        Request realRequest = builder.build();
        return getHttpClient().newCall(realRequest).execute();
    }

    /**
     * The observer receives the headers as a multimap, keyed by header name with all values.
     */
    private void handleResponseHeaders(Headers headers, ProgressObserver consumer) {
        if (consumer != null)
            consumer.onHttpResponse(headers.toMultimap());
    }

    private URL getConnectURL(Api api) throws MalformedURLException {
        URL url = getURL();
        if (url == null) throw new MalformedURLException("url is null");
        return new URL(String.format(Locale.ENGLISH, "%s/%s/%s", url.toExternalForm(), BASE_URL, api.getPath()));
    }

    /**
     * Returns null while no ConnectData is set or no URL has been chosen yet.
     */
    public final URL getURL() {
        ConnectData data = getConnectData();
        return (data != null) ? data.getUrl() : null;
    }

    public final boolean useHttps() {
        ConnectData data = getConnectData();
        return (data != null) ? data.useHTTPS() : false;
    }

    public final String getAddress() {
        ConnectData data = getConnectData();
        return (data != null) ? data.getInputAddress() : null;
    }

    /**
     * Runs URL selection only when ConnectData exists and has no URL yet, so a chosen URL is kept
     * until ConnectData is replaced.
     */
    public final void makeSureURL(WorkEnvironment workEnv) throws RelayException {
        if (isWithConnectData() && mConnectData.getUrl() == null) {
            setupUrl(workEnv);
        }
    }

    private void setupUrl(WorkEnvironment workEnv) throws RelayException {
        // An empty list leaves the URL null, a single entry is taken without probing, and two or
        // more are probed in parallel.
        List<URL> list = getConnectData().getPossibleUrlList();
        if (list.size() == 0) return;
        else if (list.size() == 1) mConnectData.setUrl(list.get(0));
        else {
            // One thread per candidate lets every probe start at once; the pool is shut down in
            // the finally block, which does not interrupt probes still running.
            ExecutorService threadPool = Executors.newFixedThreadPool(list.size());
            CompletionService<CheckDSMExistenceCallable.Result> completionService = new ExecutorCompletionService<CheckDSMExistenceCallable.Result>(threadPool);
            ApiInfo getDsInfo = new ApiInfo();
            // The query-self API request is the probe; its path and query are computed once and
            // shared by every probe callable.
            ApiRequestCall<ApiResponseVo> getDsInfoCall = getDsInfo.setAsQuerySelf();
            // Stays "/" when the API is unknown, so probes then hit the server root.
            String pathAndQuery = "/";
            try {
                pathAndQuery = computePath(getApiByRequestCall(workEnv, getDsInfoCall));
            } catch (NoApiException e) {
                e.printStackTrace();
            }
            String requestQuery = generateApiRequestInterpreter(workEnv, getDsInfo).computeQuery(getDsInfoCall.getRequest());
            for (URL url : list) {
                completionService.submit(new CheckDSMExistenceCallableImpl(url, pathAndQuery, requestQuery));
            }
            // received counts the results still expected; a resubmitted delayed result does not
            // lower it, since it comes back later.
            int received = list.size();
            CheckDSMExistenceCallable.Result targetResult = null;
            try {
                while (received > 0) {
                    int remaining = received;
                    try {
                        Future<CheckDSMExistenceCallable.Result> future = completionService.take();
                        remaining = received - 1;
                        CheckDSMExistenceCallable.Result result = future.get();
                        // The last expected result is taken whatever it holds, even null or one
                        // that would have needed a delay.
                        if (remaining == 0) {
                            targetResult = result;
                            break;
                        }
                        // A null result means that probe failed and only lowers the count; a
                        // non-null result from port 80 or 443 is chosen at once.
                        if (result != null) {
                            if (result.isShouldBeDelay()) {
                                // Recheck the result after a delay without counting it as received,
                                // so a result that needs no delay can still be taken first.
                                completionService.submit(new DelayResultCheckDSMExistenceCallable(result));
                                // Example: candidates on ports 5001 and 443: if 5001 answers first
                                // it is requeued for 10 seconds, and a 443 answer arriving
                                // meanwhile is chosen instead.
                                continue;
                            }
                            targetResult = result;
                            break;
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        // A RelayException thrown in a probe arrives wrapped in an
                        // ExecutionException and is rethrown to the caller; other failures only
                        // count that result as received.
                        e.printStackTrace();
                        Throwable ee = e.getCause();
                        if(ee instanceof RelayException){
                            throw (RelayException)ee;
                        }
                    }
                    received = remaining;
                }
            } finally {
                threadPool.shutdown();
            }
            // Only a result carrying a parsed response sets the URL; otherwise the URL stays null
            // and makeSureURL will probe again next time.
            if ((targetResult != null) && targetResult.isSuccess()) {
                URL url = targetResult.getURL();
                mConnectData.setUrl(url);
            }
        }
    }

    public final boolean isWithConnectData() {
        return (mConnectData != null);
    }

    public final ConnectData getConnectData() {
        return mConnectData;
    }

    public final void setConnectData(ConnectData connectData) {
        mConnectData = connectData;
    }

    /**
     * Writes the stream into tempFile and returns the byte count; with a Range header it continues
     * after the file's current bytes, otherwise it writes from offset 0.
     */
    private long copy(ApiRequest request, InputStream inputStream, File tempFile, Observer<Long> observer) throws IOException {
        if (inputStream == null || tempFile == null) {
            throw new IOException("inputStream == null || tempFile == null");
        }
        File tempFileFolder = tempFile.getParentFile();
        if (tempFileFolder != null) {
            if (!tempFileFolder.exists())
                tempFileFolder.mkdirs();
        }

        byte[] buffer = new byte[BUFFER_SIZE]; // Adjust if you want
        BufferedInputStream bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
        // Mode "rw" creates the file if it does not exist.
        RandomAccessFile raf = new RandomAccessFile(tempFile, "rw");
        long readCount = 0;
        if (request.getHeaders().containsKey(HEADER_RANGE)) {
            long exist = tempFile.length();
            readCount = exist;
            raf.seek(exist);
        }
        if (observer != null) {
            // Example: 1000 bytes already present and chunks of 4096 and 100 bytes give onNext
            // 1000, 5096, 5196 and a final 5196.
            observer.onNext(readCount);
        }

        try {
            int read;
            // Cancellation is checked before each read, so it stops the copy within one buffer of
            // data, and the count so far is returned.
            while (!request.isCanceled() && (read = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                raf.write(buffer, 0, read);
                readCount += read;
                if (observer != null) {
                    observer.onNext(readCount);
                }
            }
            if (observer != null) {
                observer.onNext(readCount);
            }
            return readCount;
        } finally {
            IOUtils.closeSilently(raf);
        }
    }
    /**
     * Get the HttpClient
     *
     * @return the HttpClient
     */
    public SyHttpClient getHttpClient() {
        // Double-checked locking: the first null check skips the lock once a client exists, and
        // the second stops two threads from each building one.
        if (mHttpClient == null) {
            synchronized (mHttpClientLock) {
                if (mHttpClient == null) {
                    // Built whole before it is shared, so no other thread uses it before its interceptor is in.
                    SyHttpClient httpClient = createStandardHttpClient();
                    // The certificate interceptor is added only if ConnectData was set when the
                    // client was built; setting it later needs resetHttpClient for the next client
                    // to get one.
                    if (mConnectData != null) {
                        SynoCertificateInterceptor interceptor = new SynoCertificateInterceptor(httpClient, mContext,mConnectData.getInputAddress());
                        httpClient.addInterceptor(interceptor);
                    }
                    mHttpClient = httpClient;
                }
            }
        }
        return mHttpClient;
    }

    /**
     * The next getHttpClient call builds a new client; callers still holding the old one keep
     * using it.
     */
    public void resetHttpClient() {
        mHttpClient = null;
    }

    /**
     * Create a HttpClient with setting.
     *
     * @return a newly created HttpClient
     */
    private SyHttpClient createStandardHttpClient() {
        // Every client built here shares the one cookie store, so cookies survive resetHttpClient.
        CookieStore cookieStore = getCookieStore();
        SyHttpClient syHttpClient = new SyHttpClient(false);
        syHttpClient.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
        syHttpClient.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
        syHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        syHttpClient.setVerifyCertificate(false);

        return syHttpClient;
    }

    /**
     * Get the session ID
     *
     * @return the session ID
     */
    public String getSessionId() {
        // Reads cookies for the real URL that RelayUtil resolves from the connection URL and
        // protocol, and returns the first cookie named "id", ignoring case; null if no URL, no
        // store, no such cookie or a URI error.
        boolean useHttps = useHttps();
        URL url = getURL();
        CookieStore cookieStore = getCookieStore();
        if (url != null && cookieStore != null) {
            try {
                List<HttpCookie> list = cookieStore.get(RelayUtil.getRealURL(url, useHttps).toURI());
                for (HttpCookie cookie : list) {
                    if (cookie.getName().equalsIgnoreCase("id")) {
                        return cookie.getValue();
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "getSessionId", e);
            }
        }
        return null;
    }

    /**
     * Returns each cookie for the real URL in its string form; the set is empty when there is no
     * URL or store or on a URI error.
     */
    public Set<String> getCookieStrings() {
        Set<String> cookieStrings = new HashSet<String>();
        boolean useHttps = useHttps();
        URL url = getURL();
        CookieStore cookieStore = getCookieStore();
        if (url != null && cookieStore != null) {
            try {
                List<HttpCookie> httpCookies = cookieStore.get(RelayUtil.getRealURL(url, useHttps).toURI());
                for (HttpCookie cookie : httpCookies) {
                    cookieStrings.add(cookie.toString());
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "getCookieStrings", e);
            }
        }
        return cookieStrings;
    }

    /**
     * Reads the "verify_certificate" flag from the default shared preferences, false when unset.
     */
    public boolean needVerifyCertificate() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("verify_certificate", false);
    }

    /**
     * Copies each cookie stored for the original URL to the target URL in the shared client's
     * cookie store, re-homed to the target host with path, version, max age, discard and secure
     * kept; the cast matches the CookieManager set in createStandardHttpClient.
     */
    public final void copyCookie(final URL originalURL, final URL targetURL) {
        try {
            URI originalURI = originalURL.toURI();
            URI targetURI = targetURL.toURI();
            CookieManager httpClientCookieManager = (CookieManager) getHttpClient().getCookieHandler();
            CookieStore originalStore = httpClientCookieManager.getCookieStore();
            List<HttpCookie> list = originalStore.get(originalURI);
            for (HttpCookie cookie : list) {
                HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                httpCookie.setDomain(targetURI.getHost());
                httpCookie.setPath(cookie.getPath());
                httpCookie.setVersion(cookie.getVersion());
                httpCookie.setMaxAge(cookie.getMaxAge());
                httpCookie.setDiscard(cookie.getDiscard());
                httpCookie.setSecure(cookie.getSecure());
                originalStore.add(targetURI, httpCookie);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronized; callers on several threads may each call getInstance.
     */
    private ConnectionRecoverManager getConnectionRecoverManager() {
        if (mConnectionRecoverManager == null) {
            mConnectionRecoverManager = ConnectionRecoverManager.getInstance();
        }
        return mConnectionRecoverManager;
    }

    public boolean isSupportConnectionRecover() {
        return (getConnectionRecoverManager() != null);
    }

    /**
     * Without a recover manager the listener is never called and only an error is logged.
     */
    public void recoverConnection(WorkEnvironment workEnv, ConnectionRecoverer.Listener listener) {
        ConnectionRecoverManager mgr = getConnectionRecoverManager();
        if (mgr != null) {
            mgr.recover(workEnv, listener);
        } else {
            Log.e(LOG_TAG, "ConnectionRecoverManager is null, setup ConnectionRecoverManager to recover connection.");
        }
    }

    /**
     * Result holds the probed URL, its parsed response (null when the probe failed) and whether
     * setupUrl should wait before accepting it.
     */
    private interface CheckDSMExistenceCallable extends Callable<CheckDSMExistenceCallable.Result> {

        class Result {

            private URL mUrl;
            private BasicResponseVo mBasicResponseVo;
            private boolean mShouldBeDelay;

            public Result(final URL url, final BasicResponseVo basicResponseVo, boolean shouldBeDelay) {
                mUrl = url;
                mBasicResponseVo = basicResponseVo;
                mShouldBeDelay = shouldBeDelay;
            }

            public URL getURL() {
                return mUrl;
            }

            public BasicResponseVo getBasicResponseVo() {
                return mBasicResponseVo;
            }

            public boolean isShouldBeDelay() {
                return mShouldBeDelay;
            }

            public void setShouldBeDelay(boolean delay) {
                mShouldBeDelay = delay;
            }

            /**
             * True whenever a response was parsed, whatever its success field says.
             */
            public boolean isSuccess(){
                return (getBasicResponseVo() != null);
            }
        }
    }

    /**
     * Each probe gets its own short-lived client with no cookie handler, so probing does not add
     * to the session's cookie store.
     */
    private static class CheckDSMExistenceCallableImpl implements CheckDSMExistenceCallable {

        private URL mUrl;
        private String mPathAndQuery;
        private SyHttpClient mClient;

        public CheckDSMExistenceCallableImpl(final URL url, final String path, final String query) {
            super();
            mClient = createTemporaryHttpClient();
            mUrl = url;
            // Example: a path of "/webapi/x" with query q becomes "webapi/x?q", since the leading
            // slash is stripped so call can join it to the URL's own path.
            mPathAndQuery = path + "?" + query;
            if(mPathAndQuery.startsWith("/"))
                mPathAndQuery = mPathAndQuery.replaceFirst("/", "");
        }

        private SyHttpClient createTemporaryHttpClient() {
            SyHttpClient syHttpClient = new SyHttpClient(false);
            syHttpClient.setVerifyCertificate(false);
            syHttpClient.setConnectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS);
            syHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

            return syHttpClient;
        }

        @Override
        public CheckDSMExistenceCallable.Result call() throws Exception {
            String protocol = mUrl.getProtocol();
            String host = mUrl.getHost();
            int port = mUrl.getPort();
            String path = mUrl.getPath();
            if(path.endsWith("/"))
                path += mPathAndQuery;
            else
                path += ("/" + mPathAndQuery);

            CheckDSMExistenceCallable.Result ret = null;
            URL url = null;
            try {
                url = new URL(protocol, host, port, path);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                return null;
            }

            Request.Builder builder = new Request.Builder();
            Request request = builder.url(url).build();
            Gson g = new Gson();
            JsonReader jsonReader = null;
            try {
                Response response = mClient.newCall(request).execute();
                InputStream is = response.body().byteStream();
                jsonReader = new JsonReader(new InputStreamReader(is, CHARSET_UTF_8));
                BasicResponseVo basicResponseVo = g.fromJson(jsonReader, BasicResponseVo.class);
                // Only ports 80 and 443 skip the delay; getPort returns -1 for a URL without an
                // explicit port, so such a URL is delayed too.
                boolean shouldBeDelay = !((port == 80) | (port == 443)); // results from other than ports 80 and 443 are delayed
                ret = new CheckDSMExistenceCallable.Result(mUrl, basicResponseVo, shouldBeDelay);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (RelayException e) {
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeSilently(jsonReader);
            }
            return ret;
        }
    }

    /**
     * Returns an earlier probe result after a fixed delay of 10 seconds, so setupUrl accepts it
     * only if no undelayed result arrived in the meantime.
     */
    private static class DelayResultCheckDSMExistenceCallable implements CheckDSMExistenceCallable {

        CheckDSMExistenceCallable.Result mResult;
        int mDelaySeconds;
        private static int DEFAULT_DELAYED_SECOND = 10;

        public DelayResultCheckDSMExistenceCallable(Result result) {
            super();
            mResult = result;
            mDelaySeconds = DEFAULT_DELAYED_SECOND;
            // The flag is cleared here so that setupUrl accepts this result when it comes back
            // instead of requeuing it again.
            mResult.setShouldBeDelay(false);
        }

        @Override
        public CheckDSMExistenceCallable.Result call() throws Exception {
            try {
                // If the sleep is interrupted the result is returned early, after printing the
                // exception.
                Thread.sleep(mDelaySeconds * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return mResult;
        }
    }
}
