/*
 * Stores the last result and the last exception it is given, and reports an exception whenever one
 * is stored. The task callbacks are empty hooks for subclasses to fill.
 */
package com.zalvono.sylibx.syapi.webapi.work.handler;

import com.zalvono.sylibx.syapi.webapi.work.executor.WorkHandler;

/**
 * Keeps the outcome; the steps do nothing unless overridden.
 */
public class SimpleWorkStatusHandler<Result> implements WorkStatusHandler<Result> {
    private Result mResult;
    /**
     * isWithException looks only at this field, so setting a result does not clear it; only
     * setting null does.
     */
    private Exception mException;

    @Override
    public void setResult(Result result) {
        mResult = result;
    }

    @Override
    public Result getResult() {
        return mResult;
    }

    @Override
    public void setException(Exception exception) {
        mException = exception;
    }

    @Override
    public Exception getException() {
        return mException;
    }

    @Override
    public boolean isWithException() {
        return mException != null;
    }

    /**
     * The handle is not stored here, so a subclass that needs to abort the task must keep it
     * itself.
     */
    @Override
    public void onAttachWorkTask(WorkHandler workHandler) {
    }

    @Override
    public void onPre() {
    }

    @Override
    public void onPostResult(Result result) {
    }

    @Override
    public void onPostException(Exception exception) {
    }

    @Override
    public void onPostFinally() {
    }
}
