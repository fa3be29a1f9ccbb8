/*
 * Turns the work status callbacks into a coroutine channel. A non-null result is sent and then the
 * channel is closed, an exception closes it with that error, and the finally hook closes it, so a
 * collector sees one value, the error, or plain completion.
 */
package com.zalvono.sylibx.syapi.webapi.work.handler

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow

open class SimpleChannelWorkStatusHandler<Result> : SimpleWorkStatusHandler<Result>() {
    private val resultChannel = Channel<Result>(Channel.CONFLATED)
    private val progressChannel = Channel<Long>(Channel.CONFLATED)

    fun getFlow(): Flow<Result> {
        return resultChannel.receiveAsFlow()
    }

    suspend fun getSingleResult(): Result {
        // Suspends until the result arrives. It rethrows the close exception, or throws
        // NoSuchElementException if the channel closed empty.
        return getFlow().first()
    }

    override fun onPre() {
        super.onPre()
    }

    override fun onPostResult(result: Result?) {
        super.onPostResult(result)
        if (result != null) {
            resultChannel.trySend(result)
        }
        resultChannel.close()
    }

    override fun onPostException(exception: Exception?) {
        super.onPostException(exception)
        if (exception != null) {
            resultChannel.close(exception)
        }
    }

    override fun onPostFinally() {
        super.onPostFinally()
        resultChannel.close()
    }
}
