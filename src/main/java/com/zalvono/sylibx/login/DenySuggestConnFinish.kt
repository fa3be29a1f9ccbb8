/*
 * Finishes login with the original data after a suggested connection is declined.
 */
package com.zalvono.sylibx.login

import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun LoginManager.denySuggestConnFinish(scope: CoroutineScope, authVo: AuthVo, loginData: LoginData) {
    // This throws if the scope was cancelled, so doLoginFinish is skipped.
    scope.ensureActive()
    doLoginFinish(authVo, loginData)
}
