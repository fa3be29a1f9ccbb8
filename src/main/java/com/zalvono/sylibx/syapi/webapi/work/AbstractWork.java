/*
 * Holds the state and life cycle shared by all works: an ID, the pre-validation result, success
 * and abort flags, the recorded exception and a stream of stage events. doWork runs pre-validation
 * once and emits BeforeDoing. It runs onWork only when pre-validation passed, emits AfterDoing,
 * then emits Error or Result and calls the matching handler hook. Subclasses implement onWork and
 * set success or an exception from it; abort may come from another thread and reaches them through
 * onAborted.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.work.data.WorkStageEvent;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of all works, such as {@link AbstractApiRequestWork}, {@link AbstractProxyWork}.
 */
public abstract class AbstractWork<Result> {
    private boolean mIsPreValidateDone = false;
    private boolean mIsSuccessForPreValidate;
    private boolean mIsSuccess;
    /**
     * Atomic because abort may be called from threads other than the one running doWork.
     */
    private AtomicBoolean mIsAborted = new AtomicBoolean();
    /**
     * A BehaviorSubject, so a subscriber added late still receives the latest stage event first.
     */
    private Subject<WorkStageEvent<Result>> mSubjectStageEvent = BehaviorSubject.create();

    private Exception mException;
    private final UUID mID;

    /***
     * Member variable for WorkEnvironment
     */
    private WorkEnvironment mWorkEnvironment;

    public AbstractWork(WorkEnvironment workEnvironment) {
        mWorkEnvironment = workEnvironment;

        // Random for each instance; used as the work ID in every stage event and as the parent ID
        // for the children of a sequential work.
        mID = UUID.randomUUID();
    }

    protected final WorkEnvironment getWorkEnvironment() {
        return mWorkEnvironment;
    }

    public final UUID getID() {
        return mID;
    }

    public void doPreValidate() {
        boolean isSuccessForPreValidate = onPreValidate();
        setSuccessForPreValidate(isSuccessForPreValidate);
        setPreValidateDone();
    }

    public final void doWork(WorkStatusHandler handler) {
        // The done flag is never reset, so a rerun of doWork keeps the first pre-validation
        // result.
        if (!isPreValidateDone()) {
            doPreValidate();
        }

        // Notify the stages of the work.
        final UUID workID = getID();
        notifyWorkStageEvent(WorkStageEvent.generateInstanceForBeforeDoing(workID));

        // A failed pre-validation skips onWork but still emits AfterDoing and then a Result or
        // Error event.
        if (isSuccessForPreValidate()) {
            notifyWorkStageEvent(WorkStageEvent.generateInstanceForInDoing(workID));
            onWork();
        }

        notifyWorkStageEvent(WorkStageEvent.generateInstanceForAfterDoing(workID));

        // Decided only by the recorded exception, not by isSuccess, so a work with neither success
        // nor an exception reports a Result, which is null by default.
        if (isWithException()) {
            notifyWorkStageEvent(WorkStageEvent.generateInstanceForError(workID, getException()));
            if (handler != null) {
                onSetException(handler);
            }
        } else {
            notifyWorkStageEvent(WorkStageEvent.generateInstanceForResult(workID, getResult()));
            if (handler != null) {
                onSetResult(handler);
            }
        }
    }

    public final void doWork() {
        doWork(null);
    }

    private final boolean isPreValidateDone() {
        return mIsPreValidateDone;
    }

    private final void setPreValidateDone() {
        mIsPreValidateDone = true;
    }

    private final boolean isSuccessForPreValidate() {
        return mIsSuccessForPreValidate;
    }

    protected final void setSuccessForPreValidate(boolean success) {
        mIsSuccessForPreValidate = success;
    }

    public final boolean isSuccess() {
        return mIsSuccess;
    }

    protected final void setSuccess(boolean isSuccess) {
        mIsSuccess = isSuccess;
    }

    public final boolean isAborted() {
        return mIsAborted.get();
    }

    public final void abort() {
        // The flag is set before onAborted, so overrides and any work running in parallel already
        // see isAborted as true.
        mIsAborted.set(true);
        onAborted();
    }

    /*********************************************************
     * Methods for WorkStatusHandler
     *********************************************************/
    protected void onSetResult(WorkStatusHandler<Result> handler) {

    }

    /**
     * Needs a non-null handler; doWork calls this only when one was given.
     */
    protected void onSetException(WorkStatusHandler<Result> handler) {
        handler.setException(getException());
    }

    /*********************************************************
     * Methods for tasks
     *********************************************************/
    protected boolean onPreValidate() {
        return true;
    }

    protected abstract void onWork();

    public boolean isWithException() {
        return mException != null;
    }

    public Exception getException() {
        return mException;
    }

    protected void setException(Exception e) {
        mException = e;
        // Every call, including one with null, clears success, so setting an exception after a
        // success makes the work unsuccessful.
        setSuccess(false);
    }

    public Observer<WorkStageEvent<Result>> getObserverWorkStageEvent() {
        return mSubjectStageEvent;
    }

    public Observable<WorkStageEvent<Result>> getObservableWorkStageEvent() {
        return mSubjectStageEvent;
    }

    protected final void notifyWorkStageEvent(WorkStageEvent event) {
        mSubjectStageEvent.onNext(event);
    }

    public Result getResult() {
        return null;
    }

    protected void onAborted() {
        // Be overridden
    }
}
