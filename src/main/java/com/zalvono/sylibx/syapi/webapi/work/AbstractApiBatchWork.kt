package com.zalvono.sylibx.syapi.webapi.work

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall
import com.zalvono.sylibx.syapi.webapi.net.exceptions.BatchApiRequestFailException
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException
import com.zalvono.sylibx.syapi.webapi.request.ApiRequest
import com.zalvono.sylibx.syapi.webapi.request.DummyApiRequest
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo
import com.zalvono.sylibx.syapi.webapi.vos.response.CompoundResponseVo
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * A work that sends its child api request works and combines their results
 * into a single SYNO.Entry.Request compound response.
 */
abstract class AbstractApiBatchWork<Result> @JvmOverloads constructor(
    workEnvironment: WorkEnvironment,
    stopWhenError: Boolean = false,
    private val isParallel: Boolean = false,
) : AbstractApiRequestWork<Result, CompoundResponseVo>(workEnvironment) {

    companion object {
        private const val WEBAPI_ERROR_COMPOUND_STOP = 112

        // fallback error code for child failures without a WebApi error code
        private const val DEFAULT_NOT_WEBAPI_ERROR_CODE = -9870789

        // using dummy api when entire work api is a compound api hence no actual api request will send for this work
        private const val DUMMY_API_NAME: String = "SYNO.Entry.Request"
        private const val DUMMY_API_METHOD_NAME: String = "request"
        private const val DUMMY_API_COMPOUND_VERSION: Int = 1

        private const val FIELD_API = "api"
        private const val FIELD_METHOD = "method"
        private const val FIELD_VERSION = "version"
        private const val FIELD_SUCCESS = "success"
        private const val FIELD_HAS_FAIL = "has_fail"
        private const val FIELD_RESULT = "result"
        private const val FIELD_DATA = "data"
        private const val FIELD_CODE = "code"
        private const val FIELD_ERROR = "error"
        private const val FIELD_ERRORS = "errors"
        private const val FIELD_ERRORS_NOTICE = "notice"
        private const val FIELD_ERRORS_MESSAGE = "message"
        private const val FIELD_ERRORS_LINE = "line"
        private const val FIELD_ERRORS_CLASS = "class"
    }

    // e.g. stop if prev req is failed
    private val compoundApiStopWhenError: Boolean = !isParallel && stopWhenError

    private val mWorkList: MutableList<AbstractApiRequestWork<*, *>> = mutableListOf()
    val workList: List<AbstractApiRequestWork<*, *>>
        get() = mWorkList

    protected abstract fun onPrepareRequestWorkList(): List<AbstractApiRequestWork<*, *>>

    protected open fun onPreHandleChildResponse(childIndex: Int, work: AbstractApiRequestWork<*, *>) = Unit

    protected open fun onPostHandleChildResponse(childIndex: Int, work: AbstractApiRequestWork<*, *>) = Unit

    protected open fun isToStopWhenError(): Boolean = true

    /**
     * Controls whether Android-side non-WebApi failures in child requests are rethrown.
     * None swallows them, First rethrows the first one encountered,
     * All throws a BatchApiRequestFailException once every child request failed that way,
     * Pick lets the picker choose the throwable to rethrow.
     */
    protected abstract fun getNonApiErrorPropagateRule(): NonApiErrorPropagateRule


    protected open fun getNonWebApiFailedErrorCode(throwable: Throwable): Int = DEFAULT_NOT_WEBAPI_ERROR_CODE

    /**
     * This only provides the error content, the caller wraps it into the errors field
     */
    protected open fun getNonWebApiErrorsVoContent(throwable: Throwable): Map<String, String> {
        return mapOf(
            FIELD_ERRORS_NOTICE to "This is Android error, not a WebApi error",
            FIELD_ERRORS_MESSAGE to (throwable.message ?: ""),
            FIELD_ERRORS_LINE to "-1",
            FIELD_ERRORS_CLASS to throwable.javaClass.name,
        )
    }

    private class ChildWorkResult(
        val isApiSuccess: Boolean,
        val json: JsonObject,
        val throwable: Throwable?,
    ) {
        /**
         * True only for a throwable that is not a WebApiErrorException, meaning a local failure
         * rather than one reported by the server.
         */
        val isNonWebApiError: Boolean = throwable != null && throwable !is WebApiErrorException
    }

    private fun getPropagatedThrowable(throwableList: List<Throwable?>): Throwable? {
        return when (val rule = getNonApiErrorPropagateRule()) {
            NonApiErrorPropagateRule.None -> null
            NonApiErrorPropagateRule.First -> throwableList.firstNotNullOfOrNull { it }
            NonApiErrorPropagateRule.All -> {
                // This fires only when every entry is non-null and the list covers the whole work
                // list. In sequential mode that can only happen at the last child. A child with no
                // request adds null, so any such child keeps this rule from ever firing.
                if (throwableList.isNotEmpty() && throwableList.size == mWorkList.size && throwableList.all { null != it }) {
                    BatchApiRequestFailException(throwableList.filterNotNull())
                } else {
                    null
                }
            }
            is NonApiErrorPropagateRule.Pick -> rule.picker(throwableList)
        }
    }

    override fun clearResponse() {
        super.clearResponse()
        for (work in mWorkList) {
            work.clearResponse()
        }
    }

    override fun clearException() {
        super.clearException()
        for (work in mWorkList) {
            work.clearException()
        }
    }

    override fun onPrepareRequestCall(): ApiRequestCall<CompoundResponseVo> {
        // The work list is rebuilt on every prepare, so works from a previous run are dropped.
        // Each child is prepared before any is sent.
        mWorkList.clear()
        mWorkList.addAll(onPrepareRequestWorkList())
        for (work in mWorkList) {
            work.onPrepareRequest()
        }

        // A dummy call means no real request is sent for the batch. onInterceptSendApiRequest
        // builds the response from the child results.
        return ApiRequestCall(
            ApiRequestCall.Type.Dummy,
            DummyApiRequest(),
            CompoundResponseVo::class.java,
        )
    }

    override fun onInterceptSendApiRequest(chain: Chain<CompoundResponseVo>): CompoundResponseVo {
        val nonApiErrorList: MutableList<Throwable?> = mutableListOf()
        val childWorkResultList: List<ChildWorkResult?>

        var hasError = false
        if (isParallel) {
            childWorkResultList = doChildRequestParallelly()
        } else {
            // once set, remaining children are not sent and get a compound-stop error
            var fastFail = false
            childWorkResultList = mWorkList.map { work ->
                val childWorkResult = sendChildRequest(work, fastFail)
                // Only non-WebApi throwables are collected. A WebApiErrorException is reported
                // only inside that child's result item.
                val nonApiError = childWorkResult?.takeIf { it.isNonWebApiError }?.throwable

                nonApiErrorList.add(nonApiError)
                // Sequential mode checks after each child, so a First or Pick throw stops the
                // remaining children from being sent. Parallel mode sends every child before
                // checking.
                getPropagatedThrowable(nonApiErrorList)?.let { throwable ->
                    // stop the entire compound
                    throw throwable
                }

                val isChildRequestSuccess = childWorkResult?.isApiSuccess ?: true
                val currentChildHasError = !isChildRequestSuccess
                hasError = hasError || currentChildHasError
                fastFail = compoundApiStopWhenError && hasError

                childWorkResult
            }
        }

        val resultArray = JsonArray()
        for (childWorkResult in childWorkResultList) {
            if (isParallel) {
                val nonApiError = childWorkResult?.takeIf { it.isNonWebApiError }?.throwable
                nonApiErrorList.add(nonApiError)
            }

            // A null result means the child had no request to send, so it gets no item. The result
            // array is therefore shorter than the work list, and handleResponse relies on this.
            if (childWorkResult == null) {
                continue
            }

            val isChildRequestSuccess = childWorkResult.isApiSuccess
            val currentChildHasError = !isChildRequestSuccess
            // In sequential mode hasError was already updated in the loop, and OR-ing it again has
            // no effect.
            hasError = hasError || currentChildHasError
            resultArray.add(childWorkResult.json)
        }

        if (isParallel) {
            getPropagatedThrowable(nonApiErrorList)?.let { throwable ->
                // stop the entire compound
                throw throwable
            }
        }

        // construct a fake compound json result so it can be parsed & handled like a normal api response
        val resultDataJson = JsonObject().apply {
            addProperty(FIELD_HAS_FAIL, hasError)
            add(FIELD_RESULT, resultArray)
        }

        val compoundResponseJson = JsonObject().apply {
            addProperty(FIELD_API, DUMMY_API_NAME)
            addProperty(FIELD_METHOD, DUMMY_API_METHOD_NAME)
            addProperty(FIELD_VERSION, DUMMY_API_COMPOUND_VERSION)
            // The batch itself always reports success. Child failures show up in has_fail and in
            // each item's own success field.
            addProperty(FIELD_SUCCESS, true)
            add(FIELD_DATA, resultDataJson)
        }

        return mGson.fromJson(compoundResponseJson, CompoundResponseVo::class.java)
    }

    private fun doChildRequestParallelly(): List<ChildWorkResult?> {
        // SupervisorJob keeps one failed async from cancelling its siblings.
        val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val resultList = mWorkList.map { work ->
            coroutineScope.async {
                sendChildRequest(work, false)
            }
        }
        // Blocks the calling thread until every child finishes. awaitAll returns results in
        // work-list order, not in completion order.
        val result = runBlocking {
            resultList.awaitAll()
        }
        // Cancels the ad hoc scope once all results are in.
        coroutineScope.cancel()
        return result
    }

    // return null if child work has no actual api request to send
    private fun sendChildRequest(
        child: AbstractApiRequestWork<*, *>,
        fastFail: Boolean,
    ): ChildWorkResult? {
        val apiRequest = child.apiRequest ?: return null
        val isDummyRequest = apiRequest is DummyApiRequest
        if (isDummyRequest) {
            return null
        }

        var isChildRequestSuccess = false
        var resultJson: JsonObject? = null
        var failure: Throwable? = null

        if (fastFail) {
            // not sent, reported as stopped by the compound
            resultJson = buildErrorResult(apiRequest, WEBAPI_ERROR_COMPOUND_STOP, null)
            // A stopped child is not counted as a failure here, but fastFail is only set once
            // hasError is already true, so has_fail does not change.
            isChildRequestSuccess = true
        } else {
            try {
                val childVo = child.sendApiRequest()
                isChildRequestSuccess = childVo.isSuccess
                resultJson = buildSuccessResult(childVo, apiRequest)
            } catch (e: Exception) {
                val webApiError = e as? WebApiErrorException
                val customErrorCode = webApiError?.webApiError?.errorCode

                // A WebApiErrorException with an error code keeps that code. Any other exception,
                // or one with a null code, gets getNonWebApiFailedErrorCode, which is -9870789 by
                // default.
                val errorCode = customErrorCode ?: getNonWebApiFailedErrorCode(e)

                // The non-WebApi errors block goes only with an error that has no WebApi code.
                resultJson = buildErrorResult(apiRequest, errorCode, e.takeIf { customErrorCode == null })
                isChildRequestSuccess = false
                failure = e
            }
        }
        // Both branches above assign resultJson, so the non-null assertion holds.
        return ChildWorkResult(
            isChildRequestSuccess,
            resultJson!!,
            failure,
        )
    }

    // parse compound json to items & hand each to its child work,
    // skipping child works with no request or a dummy request since they have no result item
    @Throws(WebApiErrorException::class)
    override fun handleResponse() {
        val response = responseVo
        if (response.isSuccess) {
            val responseJsonList = response.result

            var idx = 0
            responseJsonList.forEach { responseJson ->

                var work = mWorkList[idx]
                // Skips works with no request or a dummy request so each result item lines up with
                // the work that produced it. idx stays an index into the full work list, and that
                // index is what the hooks receive.
                while (work.apiRequest == null || work.apiRequest is DummyApiRequest) {
                    work = mWorkList[++idx]
                }

                @Suppress("UNCHECKED_CAST")
                val workCast = work as AbstractApiRequestWork<Any?, BasicResponseVo>
                val childVo = workCast.parseResponse(responseJson)
                onPreHandleChildResponse(idx, workCast)

                try {
                    workCast.entirelyHandledResponse(childVo)
                } catch (e: WebApiErrorException) {
                    workCast.setException(e)
                    if (isToStopWhenError()) {
                        throw e
                    }
                }
                onPostHandleChildResponse(idx, workCast)

                idx += 1
            }
        }
        super.handleResponse()
    }

    private fun buildSuccessResult(childVo: BasicResponseVo, apiRequest: ApiRequest): JsonObject {
        // A child that does not serialise to a JSON object becomes an empty object. success is
        // added as true only when the child did not supply it.
        val json = mGson.toJsonTree(childVo) as? JsonObject ?: JsonObject()
        addApiInfo(json, apiRequest)
        if (!json.has(FIELD_SUCCESS)) {
            json.addProperty(FIELD_SUCCESS, true)
        }
        return json
    }

    private fun buildErrorResult(
        apiRequest: ApiRequest,
        errorCode: Int,
        cause: Throwable?,
    ): JsonObject {
        val errorJson = JsonObject().apply {
            addProperty(FIELD_CODE, errorCode)
            cause?.let {
                val errorsJson = JsonObject()
                // An errors block is added only when there is a cause, so compound-stop items
                // carry just the code.
                getNonWebApiErrorsVoContent(it).forEach { (key, value) -> errorsJson.addProperty(key, value) }
                add(FIELD_ERRORS, errorsJson)
            }
        }
        return JsonObject().apply {
            addApiInfo(this, apiRequest)
            addProperty(FIELD_SUCCESS, false)
            add(FIELD_ERROR, errorJson)
        }
    }

    private fun addApiInfo(json: JsonObject, apiRequest: ApiRequest) {
        val version = apiRequest.retrieveVersion(workEnvironment.apiManager)
        json.addProperty(FIELD_API, apiRequest.apiName)
        json.addProperty(FIELD_METHOD, apiRequest.method)
        json.addProperty(FIELD_VERSION, version)
    }

    protected sealed class NonApiErrorPropagateRule {
        val isNoPropagate: Boolean
            get() = this is None

        object None : NonApiErrorPropagateRule()
        object First : NonApiErrorPropagateRule()
        object All : NonApiErrorPropagateRule()

        /**
         * Custom picker receives all collected non-WebApi throwables (null for children without one).
         * Return one throwable, or null when no Android-side failure should be thrown.
         */
        class Pick(val picker: (List<Throwable?>) -> Throwable?) : NonApiErrorPropagateRule()
    }
}
