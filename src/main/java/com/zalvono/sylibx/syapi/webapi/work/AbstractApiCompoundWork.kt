package com.zalvono.sylibx.syapi.webapi.work

import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment

/**
 * Sends the requests of its works as one SYNO.Entry.Request compound and hands each work its answer.
 */
abstract class AbstractApiCompoundWork<Result>(workEnvironment: WorkEnvironment) : AbstractApiMultiWork<Result>(workEnvironment) {
    override val workMode = MultiWorkMode.COMPOUND

    override fun getNonApiErrorPropagateRule(): NonApiErrorPropagateRule = NonApiErrorPropagateRule.None
}
