package com.zalvono.sylibx.syapi.webapi.work.executor

import com.zalvono.sylibx.syapi.webapi.work.AbstractWork
import com.zalvono.sylibx.syapi.webapi.work.handler.WorkStatusHandler
import java.util.concurrent.ExecutorService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class is intend for running one time background thread function.
 * Only one of [execute], [executeOnExecutor], or [executeOnDispatcher] should be called in your code,
 * or it would run your function several time.
 */
class CoroutineWorkTask<Result> constructor(private val work: AbstractWork<Result>?) : CoroutineScope {

    private var workStatusHandler: WorkStatusHandler<Result>? = null

    val workTaskHandler = Handler(task = this)

    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; abort() still cancels
     * all of it.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher

    /**
     * If we had aborted this task.
     */
    var isAborted: Boolean = false
        private set

    /**
     * If we have finished whole process.
     */
    var isComplete: Boolean = false
        private set

    class Builder<Result> {
        private var work: AbstractWork<Result>? = null
        private var workStatusHandler: WorkStatusHandler<Result>? = null

        fun setWork(work: AbstractWork<Result>): Builder<Result> {
            this.work = work
            return this
        }

        fun setWorkStatusHandler(workStatusHandler: WorkStatusHandler<Result>?): Builder<Result> {
            this.workStatusHandler = workStatusHandler
            return this
        }

        fun build(): CoroutineWorkTask<Result> {
            return CoroutineWorkTask<Result>(work).apply {
                this@Builder.workStatusHandler?.let {
                    this.workStatusHandler = it
                }
            }
        }
    }

    /**
     * Basic execution of [work] with [dispatcher].
     */
    fun execute() = executeOnDispatcher(dispatcher = dispatcher)

    /**
     * Execution of [work] with given [executorService].
     */
    fun executeOnExecutor(executorService: ExecutorService) = executeOnDispatcher(dispatcher = executorService.asCoroutineDispatcher())

    /**
     * Execution of [work] with given [dispatcher]; the result is delivered on the main thread.
     */
    fun executeOnDispatcher(dispatcher: CoroutineDispatcher) {
        // Once aborted, the task never starts again, because the scope is already cancelled.
        if (isAborted) return

        // Runs on the caller's thread before any background work is launched.
        onPreExecute()

        launch(context = dispatcher) {
            work?.doWork(workStatusHandler)

            // If the scope is cancelled during the work, withContext throws CancellationException,
            // so onPostExecute is skipped after an abort.
            withContext(context = Dispatchers.Main) {
                onPostExecute()
            }
        }
    }

    /**
     * Used internally, the function while before starting the [work].
     */
    private fun onPreExecute() {
        isComplete = false
        isAborted = false
        workStatusHandler?.onAttachWorkTask(workTaskHandler)
        work?.doPreValidate()
        workStatusHandler?.onPre()
    }

    /**
     * Used internally, the function while after the [work] is finished running.
     */
    internal fun onPostExecute() {
        isComplete = true
        workStatusHandler?.let {
            // An exception takes precedence over the result; onPostFinally runs after either.
            if (it.isWithException) {
                it.onPostException(it.exception)
            } else {
                it.onPostResult(it.result)
            }
            it.onPostFinally()
        }
    }

    /**
     * Used internally, the function to be called while aborted.
     */
    private fun abort() {
        isAborted = true

        // Cancelling the scope stops pending launches before the work itself is told to abort.
        cancel()

        work?.abort()
    }

    /**
     * The only outside route to the private abort(); it is passed to the status handler in
     * onPreExecute.
     */
    class Handler(var task: CoroutineWorkTask<*>) : WorkHandler {
        override fun isComplete(): Boolean = task.isComplete

        override fun isAborted(): Boolean = task.isAborted

        override fun abort() = task.abort()
    }
}
