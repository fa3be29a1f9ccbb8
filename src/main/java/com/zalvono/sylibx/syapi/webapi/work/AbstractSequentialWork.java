/*
 * Runs a series of child works one after another, each built by onPrepareRequestWork from its
 * index and the previous child. Child stage events are forwarded into this work's own stream,
 * tagged with the child index and this work's ID. Exceptions from the children are collected and
 * wrapped at the end into one WorkException. The loop stops early on abort or when
 * onDoneRequestWork returns false, and aborting this work also aborts the child running at that
 * moment.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.net.exceptions.WorkException;
import com.zalvono.sylibx.syapi.webapi.work.data.WorkStageEvent;
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class AbstractSequentialWork<Result> extends AbstractWork<Result> {
    /**
     * Volatile because onAborted may read it from another thread while onWork replaces it.
     */
    private volatile AbstractWork mCurrentWork;
    private boolean mShouldStopWhenError = true;
    /**
     * Set when the loop ends early, from an abort or a false onDoneRequestWork, and then passed to
     * WorkException.
     */
    private boolean mDidStopWhenError = false;

    private List<Exception> mExceptionList = new ArrayList<>();

    public AbstractSequentialWork(WorkEnvironment workEnvironment) {
        super(workEnvironment);
    }

    @Override
    protected void onWork() {
        // Cleared so a rerun does not report exceptions or a stop from an earlier run.
        mExceptionList.clear();
        mDidStopWhenError = false;
        setException(null);

        // Prepare
        onPrePrepare();

        // Do all requests
        int count = getWorkCount();
        AbstractWork work = null;
        mCurrentWork = null;
        final UUID parentWorkID = getID();

        for (int i = 0; i < count; i++) {
            final int workIndex = i;

            // The previous child is passed back in, so a step can reuse it or read its results. A
            // null return skips the step, but onDoneRequestWork still runs with null.
            work = onPrepareRequestWork(workIndex, work);
            mCurrentWork = work;
            // An abort while the step was prepared keeps it from starting.
            if (work != null && !isAborted()) {
                // Observe work status
                final Observer<WorkStageEvent<Result>> observerWorkStageEvent = getObserverWorkStageEvent();
                // Concatenating with never keeps a completing child stream from completing this
                // subscription; child errors reach this work's observer as onError.
                work
                        .getObservableWorkStageEvent()
                        .concatWith(Observable.never())
                        .map(new Function<WorkStageEvent, WorkStageEvent>() {
                            @Override
                            public WorkStageEvent apply(WorkStageEvent event) throws Exception {
                                return WorkStageEvent.generateInstanceForChild(workIndex, parentWorkID, event);
                            }
                        })
                        .subscribe(new Consumer<WorkStageEvent>() {
                            @Override
                            public void accept(WorkStageEvent event) throws Exception {
                                observerWorkStageEvent.onNext(event);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                observerWorkStageEvent.onError(e);
                            }
                        });
                work.doWork();
            }

            // Collect the exception of the work
            if (work != null && work.isWithException()) {
                appendException(work.getException());
            }

            boolean shouldRequestNext = onDoneRequestWork(workIndex, work);
            // Worked case: with getWorkCount at 3, if onDoneRequestWork returns false at index 1,
            // index 2 is never prepared, and the stop flag is set even when step 1 had no
            // exception.
            if (isAborted() || !shouldRequestNext) {
                mDidStopWhenError = true;
                break;
            }
        }
        mCurrentWork = null;

        // Only runs when some child failed; otherwise the exception stays null, as it was cleared
        // at the start.
        if (!mExceptionList.isEmpty()) {
            setException(new WorkException(mExceptionList, mDidStopWhenError));
        }
    }

    protected void appendException(Exception e) {
        mExceptionList.add(e);
    }

    @Override
    protected void onAborted() {
        super.onAborted();
        AbstractWork currentWork = mCurrentWork;
        if (currentWork != null) {
            currentWork.abort();
        }
    }

    protected void onPrePrepare() {
        // Be overridden
    }

    protected abstract int getWorkCount();

    protected abstract AbstractWork onPrepareRequestWork(int index, AbstractWork previousWork);

    /**
     * @return true if you want continue next iteration.
     */
    protected boolean onDoneRequestWork(int index, AbstractWork previousWork) {
        return true;
    }
}
