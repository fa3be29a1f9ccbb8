/*
 * Wraps an existing API request work so that its call carries encryption cipher data, while the
 * base work keeps its events, progress and result conversion. Stage-event streams and progress are
 * forwarded to the base work, so subscribers see one event sequence whether they hold the proxy or
 * the base work. The call is built through the superclass, stamped with the cipher data, and
 * handed back to the base work before it is sent.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall;
import com.zalvono.sylibx.syapi.webapi.work.data.WorkStageEvent;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * A proxy work for adding encryption data to the request of the base work.
 */
public class EncryptionApiRequestProxyWork<Result> extends AbstractApiRequestProxyWork<Result> {

    private AbstractApiRequestWork mAbstractApiRequestWork;
    private EncryptionCipherData mEncryptionCipherData;

    public EncryptionApiRequestProxyWork(WorkEnvironment environment, AbstractApiRequestWork abstractApiRequestWork, EncryptionCipherData encryptionCipherData) {
        super(environment);
        mAbstractApiRequestWork = abstractApiRequestWork;
        mEncryptionCipherData = encryptionCipherData;
    }

    @Override
    public Observable<WorkStageEvent<Result>> getObservableWorkStageEvent() {
        return getBaseWork().getObservableWorkStageEvent();
    }

    @Override
    public Observer<WorkStageEvent<Result>> getObserverWorkStageEvent() {
        return getBaseWork().getObserverWorkStageEvent();
    }

    @Override
    protected Observable<Long> getObservableProgress() {
        return getBaseWork().getObservableProgress();
    }

    @Override
    protected AbstractApiRequestWork getBaseWork() {
        return mAbstractApiRequestWork;
    }

    @Override
    protected ApiRequestCall onPrepareRequestCall() {
        // The same call object is stored on the base work, so the base work uses the request that
        // carries the cipher rather than a separate copy.
        ApiRequestCall apiRequestCall = super.onPrepareRequestCall();
        apiRequestCall.getRequest().putEncryptionCipher(mEncryptionCipherData);
        getBaseWork().setRequestCall(apiRequestCall);
        return apiRequestCall;
    }

    @Override
    protected void onSetResult(WorkStatusHandler<Result> resultHandler) {
        getBaseWork().onSetResult(resultHandler);
    }

    @Override
    protected void onSetException(WorkStatusHandler<Result> resultHandler) {
        // An exception raised by the proxy itself takes precedence, and only without one does the
        // base work report its own exception.
        if (isWithException()) {
            resultHandler.setException(getException());
        } else {
            getBaseWork().onSetException(resultHandler);
        }
    }

}
