package com.zalvono.bee.cam.ui.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.zalvono.dscam.activities.MainActivity
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.switchaccount.core.history.model.HistoryRecord
import com.zalvono.sylibx.switchaccount.core.manager.other.interfaces.FlowController
import com.zalvono.sylibx.switchaccount.core.ui.activity.AbstractAllConnectionActivity

/**
 * All connections: the accounts with a session (the one in use first) and the other saved ones, with
 * the station's host name and whether it is online; tap one to switch to it, remove one, or add a
 * new one. Switching or adding opens the main page. The main page opens it with createIntent.
 */
class BCAllConnectionActivity : AbstractAllConnectionActivity() {
    override val switchLoginViewModel: BCLoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnLoginSuccessHandler(object : OnLoginSuccessHandler {
            override fun handle(loginData: LoginData, authVo: AuthVo) {
                startActivity(Intent(this@BCAllConnectionActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        })
    }

    override fun doTaskBeforeRemoveCurrent(record: HistoryRecord, flowController: FlowController) = flowController.proceed()

    override fun doTaskBeforeRemoveHistory(record: HistoryRecord, flowController: FlowController) = flowController.proceed()

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, BCAllConnectionActivity::class.java)
    }
}
