package com.zalvono.sylibx.login.interfaces

import android.content.Context
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager

/** Registers this device as a sign-in approver after a Noise login and revokes it at logout (LoginManager.initAmfaComponent). */
interface AmfaRegisterable {
    suspend fun register(context: Context, conn: ConnectionManager, loginData: LoginData)

    suspend fun revoke(context: Context, loginData: LoginData, conn: ConnectionManager, authenticatorId: String? = null)
}
