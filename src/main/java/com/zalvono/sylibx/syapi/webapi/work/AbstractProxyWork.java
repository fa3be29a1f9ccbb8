/*
 * Forwards the run, the status handler callbacks and the exception state to the work from
 * getBaseWork. The base's onWork is called directly rather than its doWork, so the stage events
 * come only from the proxy's own doWork.
 */
package com.zalvono.sylibx.syapi.webapi.work;

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment;
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler;

public abstract class AbstractProxyWork<Result> extends AbstractWork<Result> {
    public AbstractProxyWork(WorkEnvironment workEnvironment) {
        super(workEnvironment);
    }

    @Override
    protected void onWork() {
        getBaseWork().onWork();
    }

    @Override
    protected void onSetResult(WorkStatusHandler<Result> handler) {
        getBaseWork().onSetResult(handler);
    }

    @Override
    protected void onSetException(WorkStatusHandler<Result> handler) {
        getBaseWork().onSetException(handler);
    }

    /**
     * The base work records the exception, so the proxy reports it as its own.
     */
    @Override
    public boolean isWithException() {
        return getBaseWork().isWithException();
    }

    @Override
    public Exception getException() {
        return getBaseWork().getException();
    }

    @Override
    protected void onAborted() {
        super.onAborted();
        // The abort propagates, so a base work in flight sees isAborted and runs its own
        // onAborted.
        getBaseWork().abort();
    }

    protected abstract AbstractWork getBaseWork();
}
