/*
 * Shows the station's settings under the user-management title. On creation it fetches the
 * station's users in lifecycleScope and shows their names as text rows. Without a connection it
 * shows nothing, and a failed fetch is only logged.
 */
package com.zalvono.bee.cam.ui.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zalvono.bee.cam.data.remote.CameraWebApi
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.R
import com.zalvono.dscam.cameraedit.showTextRows
import com.zalvono.dscam.misc.LogCategory
import com.zalvono.svslibx.log.SLog
import kotlinx.coroutines.launch

/** The station's settings; opened for user management, it lists the station's users. */
class BCSystemSettingActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createUserManagementIntent(context: Context): Intent = Intent(context, BCSystemSettingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.main_user_management)
        // Tied to the activity's lifecycle; a recreated activity fetches the list again.
        lifecycleScope.launch {
            val conn = BCLoginManager.getConnectionManager(this@BCSystemSettingActivity) ?: return@launch
            try {
                showTextRows(CameraWebApi.listUsers(conn).map { it.name })
            } catch (e: Exception) {
                // Any exception leaves the screen without rows and is logged under the Camera
                // category.
                SLog.e(LogCategory.Camera, "user list", e)
            }
        }
    }
}
