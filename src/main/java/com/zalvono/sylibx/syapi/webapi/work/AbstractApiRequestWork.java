/*
 * Runs one web API request as a work. onWork registers it with the shared ConnectionManager and
 * prepares the request call. It then loops through checkNetwork, the login checks, sendApiRequest
 * and the response checking and handling, retrying once when a WebApiErrorException asks for
 * connection recovery. Exceptions from any step go through handleRequestException and
 * handleException, which record them on the work and pass not-login errors to the
 * ConnectionManager. Recovery is serialized across all instances by a static lock and latch, and
 * cancelling marks the request canceled and cancels HTTP calls carrying this work's tag.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zalvono.sylib.util.NetworkUtils;
import com.zalvono.sylibx.apivo.vo.base.BaseVo;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionManager;
import com.zalvono.sylibx.syapi.webapi.net.ConnectionRecoverer;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NoApiException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.NotLoginException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException;
import com.zalvono.sylibx.syapi.webapi.net.exceptions.interpreters.WebApiErrorInterpreter;
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest;
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo;
import com.zalvono.sylibx.syapi.webapi.work.data.ProgressObserverWrapper;
import com.zalvono.sylibx.syapi.webapi.work.data.WorkStageEvent;
import com.zalvono.sylibx.syapi.webapi.work.data.WorkStageType;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.syhttp3.relay.RelayException;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractApiRequestWork<Result, ResponseType extends BasicResponseVo> extends AbstractWork<Result> {
    private static final String LOG_TAG = AbstractApiRequestWork.class.getSimpleName();
    private static final String OKHTTP_CANCEL_EXCEPTION_MESSAGE = "Canceled";

    /**
     * Static, so only one recovery runs at a time across every instance of every subclass; other
     * threads wait on it in tryRecoverConnection.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Replaced by whichever thread wins the lock, before it starts a recovery, which waits on it.
     */
    private static CountDownLatch recoverConnectionDoneSignal = new CountDownLatch(1);

    /**
     * Set by onPrepareRequest at the start of each doRequest; until then it is null, which makes
     * getApiRequest and getResponseType return null.
     */
    private ApiRequestCall<ResponseType> mApiRequestCall;
    protected Gson mGson = new Gson();
    /**
     * Cleared before each attempt, so a failed retry does not leave the previous attempt's
     * response in place.
     */
    private ResponseType mResponseVo;

    /**
     * Built lazily by getWebApiErrorInterpreter and rebuilt in onPrepareRequest so that it matches
     * the current request.
     */
    private WebApiErrorInterpreter mWebApiErrorInterpreter;

    // Request tag, to be used to cancel all requests associated with the same tag.
    private Object mRequestTag = this;

    public AbstractApiRequestWork(WorkEnvironment workEnvironment) {
        super(workEnvironment);
    }

    private ConnectionManager getConnectionManager() {
        return getWorkEnvironment().getConnectionManager();
    }

    protected WebApiErrorInterpreter generateWebApiErrorInterpreter() {
        return getWorkEnvironment().generateWebApiErrorInterpreter(getApiRequest());
    }

    /**
     * Creates the interpreter on demand for code paths that run before onPrepareRequest has built
     * one.
     */
    private WebApiErrorInterpreter getWebApiErrorInterpreter() {
        if (mWebApiErrorInterpreter == null) {
            mWebApiErrorInterpreter = generateWebApiErrorInterpreter();
        }
        return mWebApiErrorInterpreter;
    }

    /**
     * Defaults to dependsOnLogin, so by default any login-dependent work may trigger connection
     * recovery on its retry.
     */
    protected boolean shouldAutoLoginOnError() {
        return dependsOnLogin();
    }

    protected void clearResponse() {
        mResponseVo = null;
    }

    protected void clearException() {
        setException(null);
    }

    /**
     * Returns whether the response was fully handled, and success is set only then. Exceptions
     * from checkResponse or handleResponse propagate to the doRequest loop and leave success
     * false.
     */
    protected final boolean entirelyHandledResponse(ResponseType vo) throws WebApiErrorException {
        boolean isEntirelyHandled = internalEntirelyHandledResponse(vo);

        // Set success to notify completion.
        if (isEntirelyHandled) {
            setSuccess(true);
        }

        return isEntirelyHandled;
    }

    /**
     * The response is saved first because checkResponse and handleResponse read it through
     * getResponseVo. A cancel seen before either step still lets that step run, but the result
     * becomes false; a cancel seen at the end returns false directly. checkResponse throws when
     * the response carries an error, so handleResponse then never runs.
     */
    protected boolean internalEntirelyHandledResponse(ResponseType vo) throws WebApiErrorException {
        // Save response for parsing
        saveResponse(vo);

        // Check response only
        boolean isEntirelyHandled = true;
        if (isCanceled()) {
            Log.i(LOG_TAG, "The work, " + this + ", is cancelled before checkResponse()");
            isEntirelyHandled = false;
        }
        checkResponse();

        // Parse and handle response then.
        if (isCanceled()) {
            Log.i(LOG_TAG, "The work, " + this + ", is cancelled before handleResponse()");
            isEntirelyHandled = false;
        }
        handleResponse();

        if (isCanceled()) {
            Log.i(LOG_TAG, "The work, " + this + ", is cancelled before setSuccess(true)");
            return false;
        }

        return isEntirelyHandled;
    }

    protected void saveResponse(ResponseType vo) {
        mResponseVo = vo;
    }

    protected final ResponseType getResponseVo() {
        return mResponseVo;
    }

    @Override
    protected void onWork() {
        // The work stays in the manager's working set while the request runs, so
        // cancelAllWorkingWork can reach it.
        ConnectionManager connectionManager = getConnectionManager();
        connectionManager.addWorkingWork(this);
        doRequest();
        connectionManager.removeWorkingWork(this);
    }

    /**
     * Builds the request call, tags it for cancelling, and then tries the request at most twice.
     */
    private void doRequest() {
        onPrepareRequest();
        ApiRequest workApiRequest = getApiRequest();
        if (workApiRequest != null) {
            workApiRequest.tag(mRequestTag);
        }

        // Loop and allow two times to prevent infinite loop.
        ConnectionManager connectionManager = getConnectionManager();
        // Worked case: the first attempt throws a WebApiErrorException that is not a network error
        // and asks for recovery, so count becomes 1, the loop condition holds, and the second
        // attempt runs recovery before sending. If that attempt fails too, count becomes 2 and the
        // loop ends. A success, a network error, or an exception without the recovery flag ends
        // the loop after one attempt.
        int count = 0;
        boolean isNetworkError = false;
        boolean shouldTryRecoverConnection = false;
        do {
            try {
                checkNetwork();

                WorkEnvironment workEnvironment = getWorkEnvironment();
                connectionManager.makeSureURL(workEnvironment);

                if (dependsOnLogin()) {
                    // A stored login exception of this kind fails the attempt at once; it is
                    // caught below like any other exception.
                    if (connectionManager.isWithNonQCNorCertificateLoginException()) {
                        throw connectionManager.getLoginException();
                    }

                    // Force re-login only which the request relies on login.
                    if (shouldTryRecoverConnection && shouldAutoLoginOnError()) {
                        if (!connectionManager.isSupportConnectionRecover()) {
                            // Connection recover isn't supported. Stop the process.
                            Log.i(LOG_TAG, "The work, " + this + ", don't support connection recover");
                            // Breaks out of the whole loop, leaving whatever exception the first
                            // attempt recorded.
                            break;
                        }

                        // Exclusive for multi-threading
                        tryRecoverConnection(workEnvironment);
                    }
                }

                // Both are cleared before each send; clearException also sets success false
                // through setException, so every attempt starts out unsuccessful.
                clearResponse();
                clearException();

                if (isCanceled()) {
                    Log.i(LOG_TAG, "The work, " + this + ", is cancelled before sendApiRequest()");
                    break;
                }

                // Execute the request with the session
                ResponseType responseVo = sendApiRequest();
                // A response that arrives after a cancel is dropped without being saved or
                // checked.
                if (isCanceled()) {
                    Log.i(LOG_TAG, "The work, " + this + ", is cancelled before saveResponse()");
                    break;
                }

                entirelyHandledResponse(responseVo);
            } catch (Exception e) {
                // Only a WebApiErrorException can set these flags; every other exception leaves
                // both false, so it ends the loop after being recorded.
                Pair<Boolean, Boolean> pair = handleRequestException(e);
                isNetworkError = pair.first;
                shouldTryRecoverConnection = pair.second;
            }
            count++;
        } while (!isSuccess() && !isNetworkError && shouldTryRecoverConnection && count <= 1);

        // Set false to the success if the task is canceled.
        if (isCanceled()) {
            Log.i(LOG_TAG, "Set success to be false due to the work, "
                    + this
                    + ", is cancelled");
            // A cancel that comes after a fully handled response still makes the work report
            // failure.
            setSuccess(false);
        }
    }

    /**
     * Returns the pair (isNetworkError, shouldTryRecoverConnection). A RelayException is mapped to
     * a WebApiErrorException from its errno before being recorded, but its flags stay false.
     */
    private Pair<Boolean, Boolean> handleRequestException(Exception e) {
        boolean isNetworkError = false;
        boolean shouldTryRecoverConnection = false;
        if (e instanceof WebApiErrorException) {
            WebApiErrorException webApiErrorException = (WebApiErrorException) e;
            isNetworkError = webApiErrorException.isNetworkError();
            shouldTryRecoverConnection = webApiErrorException.isToTryRecoverConnection();
            handleException(e);
        } else if (e instanceof RelayException) {
            handleException(generateWebApiErrorException((RelayException) e));
        } else if (e instanceof IOException) {
            // An IOException with the Canceled message while the work is aborted comes from
            // cancelling the call, so it is not recorded; any other IOException is recorded.
            if (!isAborted() || !OKHTTP_CANCEL_EXCEPTION_MESSAGE.equals(e.getMessage())) {
                handleException(e);
            }
        } else {
            handleException(e);
        }

        return new Pair<>(isNetworkError, shouldTryRecoverConnection);
    }

    /**
     * Only the thread that wins tryLock runs the recovery and waits until it counts the latch down;
     * every path in internalRecoverConnection counts down. The others block on the lock, which the
     * winner holds until its recovery has ended.
     */
    private void tryRecoverConnection(WorkEnvironment workEnvironment) throws InterruptedException {
        // An InterruptedException from await or lockInterruptibly reaches the catch in doRequest
        // and is recorded as this work's exception.
        if (lock.tryLock()) {
            try {
                recoverConnectionDoneSignal = new CountDownLatch(1);

                internalRecoverConnection(workEnvironment);
                recoverConnectionDoneSignal.await();
            } finally {
                lock.unlock();
            }
        } else {
            // Acquiring the lock and releasing it at once only waits for a running recovery to
            // end; this thread then sends with whatever connection state that recovery left.
            lock.lockInterruptibly();
            lock.unlock();
        }
    }

    private void internalRecoverConnection(WorkEnvironment workEnvironment) {
        ConnectionManager connectionManager = workEnvironment.getConnectionManager();
        // When such a login exception is already stored, no recovery is attempted and the waiting
        // winner is released at once.
        if (connectionManager.isWithNonQCNorCertificateLoginException()) {
            recoverConnectionDoneSignal.countDown();
            return;
        }

        connectionManager.recoverConnection(workEnvironment, new ConnectionRecoverer.Listener() {
            @Override
            public void onSuccess() {
                recoverConnectionDoneSignal.countDown();
            }

            @Override
            public void onFailed(Exception e) {
                if (e != null) {
                    // The failure is recorded on the work that won the lock, because the listener
                    // runs handleRequestException on that instance.
                    handleRequestException(e);
                }
                recoverConnectionDoneSignal.countDown();
            }
        });
    }

    /**
     * Errors arrive as Error events and are thrown here, so subscribers get onError; other
     * non-matching events are dropped. Because the stage subject is a BehaviorSubject, a new
     * subscriber first sees the latest event.
     */
    protected Observable<Long> getObservableContentLength() {
        return getObservableWorkStageEvent()
                .doOnNext(workStageEvent -> {
                    if (workStageEvent.getWorkStageType() == WorkStageType.Error) {
                        throw workStageEvent.getException();
                    }
                })
                .filter(workStageEvent -> workStageEvent.getWorkStageType() == WorkStageType.GetContentLength)
                .map(WorkStageEvent::getContentLength);
    }

    /**
     * Works like getObservableContentLength, but passes on Progress events instead.
     */
    protected Observable<Long> getObservableProgress() {
        return getObservableWorkStageEvent()
                .doOnNext(workStageEvent -> {
                    if (workStageEvent.getWorkStageType() == WorkStageType.Error) {
                        throw workStageEvent.getException();
                    }
                })
                .filter(workStageEvent -> workStageEvent.getWorkStageType() == WorkStageType.Progress)
                .map(WorkStageEvent::getProgress);
    }

    /**
     * Hook around the send: an override may run code before or after chain.proceed, replace the
     * response, or not call it at all.
     */
    protected ResponseType onInterceptSendApiRequest(Chain<ResponseType> chain) throws NoApiException, IOException {
        return chain.proceed();
    }

    /**
     * Actually send the Api Request
     */
    protected final ResponseType sendApiRequest() throws NoApiException, IOException {
        return onInterceptSendApiRequest(this::internalSendApiRequest);
    }

    /**
     * Builds a fresh interpreter for this call's request and wraps this work's stage observer with
     * it and the work ID. The wrapper goes to the environment's doRequest along with the call.
     */
    private ResponseType internalSendApiRequest() throws NoApiException, IOException {
        WorkEnvironment workEnvironment = getWorkEnvironment();
        Context context = workEnvironment.getContext();
        ApiRequestCall<ResponseType> apiRequestCall = getRequestCall();
        WebApiErrorInterpreter webApiErrorInterpreter = new WebApiErrorInterpreter(context, apiRequestCall.getRequest());
        ProgressObserverWrapper<Result> progressObserverWrapper =
                new ProgressObserverWrapper<>(webApiErrorInterpreter, getObserverWorkStageEvent(), getID());
        return workEnvironment.doRequest(apiRequestCall, progressObserverWrapper);
    }

    /**
     * Deserializes with Gson into the return type of the current request call, and logs the
     * request and response when the call is in debug mode.
     */
    protected ResponseType parseResponse(JsonElement jsonElement) {
        if (getRequestCall().isTypeDebug()) {
            Log.i(LOG_TAG, "request: " + getApiRequest() + ", response: " + jsonElement);
        }
        return mGson.fromJson(jsonElement, getResponseType());
    }

    protected void onHandleResponse(ResponseType responseVo) {
        // Be overridden
    }

    /**
     * This method checks the API error in the response.
     */
    protected void checkResponse() throws WebApiErrorException {
        // Needs a saved response, which internalEntirelyHandledResponse stores first; an error
        // object with any code becomes the interpreted WebApiErrorException.
        BaseVo.ErrorVo errorVo = getResponseVo().getError();
        if (errorVo != null) {
            throwWebApiErrorException(errorVo.getCode());
        }
    }

    protected void checkNetwork() throws WebApiErrorException {
        // checks network connection
        if (!NetworkUtils.isNetworkConnected(getWorkEnvironment().getContext())) {
            throwWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.NO_NETWORK.code);
        }

        // Reached only with a network connection, so missing connect data is reported only while
        // the device is online.
        ConnectionManager connectionManager = getConnectionManager();
        if (!connectionManager.isWithConnectData()) {
            throwWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.CONNECT_NOT_SET.code);
        }
    }

    /**
     * The interpreted exception decides the isNetworkError and recovery flags that the retry loop
     * reads.
     */
    protected void throwWebApiErrorException(int errorCode) throws WebApiErrorException {
        throw generateWebApiErrorException(errorCode);
    }

    private WebApiErrorException generateWebApiErrorException(RelayException relayException) {
        // Map the relay error number to an internal network error
        int errno = relayException.getErrno();
        // Errno 19, 4 and 100 each map to their own internal code; any other errno maps to
        // RELAY_OTHERS.
        if (errno == 19) {
            return generateWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.RELAY_TUNNEL_DISABLE.code);
        } else if (errno == 4) {
            return generateWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_ID_NOT_FOUND.code);
        } else if (errno == 100) {
            return generateWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.QUICK_CONNECT_NO_SERVER_INFO.code);
        } else {
            return generateWebApiErrorException(Common.INTERNAL_NETWORK_ERROR.RELAY_OTHERS.code);
        }
    }

    /**
     * Uses the cached interpreter, and creates it if onPrepareRequest has not run yet.
     */
    protected WebApiErrorException generateWebApiErrorException(int errorCode) {
        return getWebApiErrorInterpreter().interpreteAsWebApiErrorException(errorCode);
    }

    /**
     * This method passes the response object to {@link #onHandleResponse}.
     */
    protected void handleResponse() throws WebApiErrorException {
        // Subclass handling runs before the login-exception check, so a runtime exception from
        // onHandleResponse skips that check.
        onHandleResponse(getResponseVo());

        // A handled desktop timeout check clears the relay-tunnel-disabled login error
        ConnectionManager connectionManager = getConnectionManager();
        NotLoginException notLoginException = connectionManager.getLoginException();
        if (notLoginException != null
                && notLoginException.isRelayTunnelDisabled()
                && this instanceof DesktopTimeoutCheckWork) {
            connectionManager.clearLoginException();
        }
    }

    /**
     * Always records e first and prints its stack trace. A WebApiErrorException stays as recorded;
     * any other exception is replaced only when the interpreter treats it as a certificate
     * exception and returns a non-null result. Either way, a NotLoginException is passed to
     * onHandleNotLoginError.
     */
    protected final void handleException(Exception e) {
        setException(e);
        e.printStackTrace();

        if (e instanceof WebApiErrorException) {
            WebApiErrorException webApiErrorException = (WebApiErrorException) e;

            // Common not-login scene
            if (webApiErrorException instanceof NotLoginException) {
                onHandleNotLoginError((NotLoginException) webApiErrorException);
            }
        } else {
            WebApiErrorInterpreter interpreter = getWebApiErrorInterpreter();

            if (interpreter.isCertificateException(e)) {
                WebApiErrorException webApiErrorException = interpreter.interpreteAsWebApiErrorException(e);
                if (webApiErrorException != null) {
                    setException(webApiErrorException);

                    if (webApiErrorException instanceof NotLoginException) {
                        onHandleNotLoginError((NotLoginException) webApiErrorException);
                    }
                }
            }
        }
    }

    /**
     * Stores the error on the shared ConnectionManager, where login-dependent works consult it in
     * doRequest before sending.
     */
    protected void onHandleNotLoginError(NotLoginException e) {
        getConnectionManager().setLoginException(e);
    }

    /**
     * Sets the exception interpreted from the given error code.
     */
    protected final void notifyWebApiError(int errorCode) {
        // Records the interpreted exception without throwing it; setException also clears success.
        setException(getWebApiErrorInterpreter().interpreteAsWebApiErrorException(errorCode));
    }

    /********************
     * For (All) Sub-class
     ********************/
    /**
     * Gets request
     */
    protected abstract ApiRequestCall<ResponseType> onPrepareRequestCall();

    /**
     * Default behavior is to doRequest always depend on login.
     */
    protected boolean dependsOnLogin() {
        return true;
    }

    protected final void onBeforePrepareRequest() {
    }

    /**
     * The order matters: the call must be set before onAfterPrepareRequest reads it, and the
     * interpreter is rebuilt last because it is generated from the new call's request.
     */
    protected final void onPrepareRequest() {
        onBeforePrepareRequest();
        setRequestCall(onPrepareRequestCall());
        onAfterPrepareRequest();

        mWebApiErrorInterpreter = generateWebApiErrorInterpreter();
    }

    protected void onAfterPrepareRequest() {
        WorkEnvironment workEnvironment = getWorkEnvironment();
        workEnvironment.onAfterPrepareRequest(getRequestCall());
    }

    protected final void setRequestCall(ApiRequestCall<ResponseType> apiRequestCall) {
        mApiRequestCall = apiRequestCall;
    }

    protected final ApiRequestCall<ResponseType> getRequestCall() {
        return mApiRequestCall;
    }

    /**
     * Shortcuts
     */
    protected final ApiRequest getApiRequest() {
        ApiRequestCall<ResponseType> apiRequestCall = getRequestCall();
        return apiRequestCall == null ? null : apiRequestCall.getRequest();
    }

    protected final Class<ResponseType> getResponseType() {
        ApiRequestCall<ResponseType> apiRequestCall = getRequestCall();
        return apiRequestCall == null ? null : apiRequestCall.getReturnType();
    }

    /**
     * isCanceled mirrors isAborted, and cancel is the same as abort.
     */
    public boolean isCanceled() {
        return isAborted();
    }

    public final void cancel() {
        abort();
    }

    @Override
    protected void onAborted() {
        super.onAborted();

        ApiRequest workApiRequest = getApiRequest();
        if (workApiRequest != null) {
            workApiRequest.setCanceled();
        }

        // Cancel the connection on a separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                cancelConnection();
            }
        }).start();
    }

    private void cancelConnection() {
        ConnectionManager connectionManager = getConnectionManager();
        // Cancels the HTTP calls tagged with mRequestTag, which doRequest set on this work's
        // request.
        connectionManager.getHttpClient().cancel(mRequestTag);
    }

    @FunctionalInterface
    protected interface Chain<ResponseType> {
        ResponseType proceed() throws NoApiException, IOException;
    }
}
