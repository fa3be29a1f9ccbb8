/*
 * Runs a wrapped API request work in two sequential steps: first it makes sure encryption cipher
 * data exists, then it sends the wrapped request through an encryption proxy. Cipher data comes
 * from the environment when valid data is already there; otherwise it is fetched and saved back to
 * the environment. Step 1 reads the cipher field that is set when step 0 finishes, so the
 * completion of index 0 must come before index 1 is prepared.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.data.EncryptionCipherData;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler;

/**
 * Runs an API request work with encryption data,
 * fetching the encryption info first when the environment has no valid cipher data.
 */
public class SecureApiRequestWork<Result> extends AbstractSequentialWork<Result> {
    private AbstractApiRequestWork mApiRequestWork;
    private EncryptionCipherData mEncryptionCipherData;
    private EncryptionApiRequestProxyWork mProxyWork = null;

    public SecureApiRequestWork(WorkEnvironment environment, AbstractApiRequestWork apiRequestWork) {
        super(environment);
        mApiRequestWork = apiRequestWork;
    }

    public AbstractApiRequestWork getOriginalWork() {
        return mApiRequestWork;
    }

    @Override
    protected int getWorkCount() {
        return 2;
    }

    @Override
    protected boolean onDoneRequestWork(int doneIndex, AbstractWork doneWork) {
        switch (doneIndex) {
            case 0:
                if (doneWork instanceof EncryptionGetInfoWork) {
                    EncryptionGetInfoWork encryptionGetInfoWork = (EncryptionGetInfoWork) doneWork;
                    mEncryptionCipherData = encryptionGetInfoWork.getCipherData();
                    // If the fetch failed, its exception becomes this work's exception and false
                    // is returned. The fetched cipher data, possibly null, is not saved to the
                    // environment.
                    if (encryptionGetInfoWork.isWithException()) {
                        setException(encryptionGetInfoWork.getException());
                        return false;
                    } else {
                        getWorkEnvironment().setEncryptionCipherData(mEncryptionCipherData);
                        return true;
                    }
                } else {
                    // A DummyWork at step 0 means the environment already held valid cipher data,
                    // so that data is read from the environment.
                    mEncryptionCipherData = getWorkEnvironment().getEncryptionCipherData();
                    return true;
                }
            case 1:
                // Success and exception are copied from step 1, whether that step was the proxy or
                // the DummyWork used when no cipher data was available.
                setSuccess(doneWork.isSuccess());
                if (doneWork.isWithException()) {
                    setException(doneWork.getException());
                }
                return true;
            default:
                return super.onDoneRequestWork(doneIndex, doneWork);
        }
    }

    @Override
    protected AbstractWork onPrepareRequestWork(int index, AbstractWork previousWork) {
        WorkEnvironment environment = getWorkEnvironment();
        switch (index) {
            case 0:
                if (environment.hasValidEncryptionCipherData()) {
                    return new DummyWork(environment);
                } else {
                    return new EncryptionGetInfoWork(environment);
                }
            case 1:
                // For example, if the fetch returned no cipher data, the field is null and a
                // DummyWork takes the proxy's place, so the wrapped request is never sent.
                if (mEncryptionCipherData != null) {
                    mProxyWork = new EncryptionApiRequestProxyWork(environment, mApiRequestWork, mEncryptionCipherData);
                    return mProxyWork;
                } else {
                    return new DummyWork(environment);
                }
        }
        return null;
    }

    @Override
    protected void onSetResult(WorkStatusHandler<Result> resultHandler) {
        if (mProxyWork != null) {
            mProxyWork.onSetResult(resultHandler);
        } else {
            mApiRequestWork.onSetResult(resultHandler);
        }
    }

    @Override
    protected void onSetException(WorkStatusHandler<Result> resultHandler) {
        // This work's own exception is set first, and then the proxy, or the wrapped work if no
        // proxy was built, may overwrite it.
        resultHandler.setException(getException());
        if (mProxyWork != null) {
            mProxyWork.onSetException(resultHandler);
        } else {
            mApiRequestWork.onSetException(resultHandler);
        }
    }

}
