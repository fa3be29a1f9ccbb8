/*
 * Chooses how a group of works is sent, based on workMode. In BATCH mode both the prepared call
 * and the send step are left to the batch parent. In COMPOUND mode the requests of all works are
 * sent as one ApiCompound call, with stopWhenError and isParallel passed to it.
 */
package com.zalvono.sylibx.syapi.webapi.work

import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall
import com.zalvono.sylibx.syapi.webapi.request.ApiCompound
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest
import com.zalvono.sylibx.syapi.webapi.request.DummyApiRequest
import com.zalvono.sylibx.syapi.webapi.vos.response.CompoundResponseVo
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment

/**
 * Sends its works either as a batch or as one [ApiCompound] request, depending on [workMode].
 */
abstract class AbstractApiMultiWork<Result> @JvmOverloads constructor(
    workEnvironment: WorkEnvironment,
    private val stopWhenError: Boolean = false,
    private val isParallel: Boolean = false,
) : AbstractApiBatchWork<Result>(
    workEnvironment,
    stopWhenError,
    isParallel,
) {

    protected abstract val workMode: MultiWorkMode

    enum class MultiWorkMode {
        BATCH,
        COMPOUND;

        val isBatch: Boolean
            get() = this == BATCH
    }

    override fun onPrepareRequestCall(): ApiRequestCall<CompoundResponseVo> {
        // The parent's call is built first even in COMPOUND mode, where it is then discarded.
        val requestCall = super.onPrepareRequestCall()
        if (workMode.isBatch) return requestCall

        // Drops null and DummyApiRequest entries, so an empty list results when no work holds a
        // real request.
        val apiRequestList: List<ApiRequest> = workList.map { it.apiRequest }.filter {
            it != null && it !is DummyApiRequest
        }.filterNotNull()

        return ApiCompound().setAsRequest(apiRequestList, stopWhenError, isParallel)
    }

    override fun onInterceptSendApiRequest(chain: AbstractApiRequestWork.Chain<CompoundResponseVo>): CompoundResponseVo {
        return if (workMode.isBatch) {
            super.onInterceptSendApiRequest(chain)
        } else {
            // COMPOUND mode sends the chain directly, skipping the parent's interception.
            chain.proceed()
        }
    }
}
