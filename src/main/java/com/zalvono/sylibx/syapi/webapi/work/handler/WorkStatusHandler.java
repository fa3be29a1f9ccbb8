package com.zalvono.sylibx.syapi.webapi.work.handler;

import com.zalvono.sylibx.syapi.webapi.work.executor.WorkHandler;

/**
 * Takes a work's outcome (its result or its exception) and is told the steps of the task that runs
 * it: before it, on the main thread after it, and the handle to abort it.
 */
public interface WorkStatusHandler<Result> {
    void setResult(Result result);

    Result getResult();

    void setException(Exception exception);

    Exception getException();

    boolean isWithException();

    void onAttachWorkTask(WorkHandler workHandler);

    void onPre();

    void onPostResult(Result result);

    void onPostException(Exception exception);

    void onPostFinally();
}
