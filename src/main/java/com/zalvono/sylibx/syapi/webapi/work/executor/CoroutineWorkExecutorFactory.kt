package com.zalvono.sylibx.syapi.webapi.work.executor

import com.zalvono.sylibx.syapi.webapi.work.AbstractWork
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler

/**
 * A Wrapper for building not only runnable background thread work, but also to update the status to the given [workStatusHandler] during background thread.
 */
object CoroutineWorkExecutorFactory {

    /**
     * Build a CoroutineWorkTask for running background thread function without status feedback.
     */
    fun <Result> generateWorkTask(work: AbstractWork<Result>): CoroutineWorkTask<Result> {
        // A null handler means no status callbacks are delivered during or after the work.
        return generateWorkTask(work = work, workStatusHandler = null)
    }

    /**
     * Build a CoroutineWorkTask for running background thread function with status feedback.
     */
    fun <Result> generateWorkTask(
        work: AbstractWork<Result>,
        workStatusHandler: WorkStatusHandler<Result>?
    ): CoroutineWorkTask<Result> {
        // The Builder ignores a null handler, so the task keeps its default null handler.
        return CoroutineWorkTask.Builder<Result>().setWork(work).setWorkStatusHandler(workStatusHandler).build()
    }

}
