package com.zalvono.bee.cam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.domain.camera.CameraStatusRepository
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.dscam.activities.SplashActivity
import com.zalvono.nas.NasServer
import com.zalvono.sylibx.apivo.vo.ApiInfoVo
import com.zalvono.sylibx.login.LoginManager
import com.zalvono.sylibx.login.interfaces.LoginHandler
import com.zalvono.sylibx.login.model.AuthVo
import com.zalvono.sylibx.login.model.LoginData
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiException
import com.zalvono.sylibx.webapi.util.CookieUtil
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A NAS stand-in that the app is logged in to as admin, as the login screens leave it (the login
 * library's LoginManager, its cookies copied to the account, BCLoginManager.saveLogin), with consent given.
 */
class LoggedInStation {
    val context: Context = ApplicationProvider.getApplicationContext()
    val nas = NasServer().start()

    init {
        AndroidKeyStoreStandIn.install()
        CameraStatusRepository.clear()
        // Holds the first callback result: login data on success, or the exception or suggested
        // URL otherwise.
        val results = LinkedBlockingQueue<Any>()
        val handler = object : LoginHandler {
            override fun validateQueryAll(allAPIs: Map<String, ApiInfoVo>, loginData: LoginData) {}
            override suspend fun validateAfterAuthenticated(conn: ConnectionManager, loginData: LoginData) {}
            override fun onOtpError(exception: WebApiException, loginData: LoginData, supportTrustDevice: Boolean) { results += exception }
            override fun onLoginSuccess(authVo: AuthVo, loginData: LoginData) { results += loginData }
            override fun onSuggestConn(authVo: AuthVo, loginData: LoginData, url: String) { results += url }
            override fun onLoginFail(e: Exception, loginData: LoginData?) { results += e }
            override fun onLoginCancel() {}
        }
        val manager = LoginManager(context, CoroutineScope(Dispatchers.IO), handler)
        manager.createNewConnection(LoginData(nas.address, "admin", false, password = "admin123"))
        waitFor { results.isNotEmpty() }
        // If the first result was an error or a suggested URL, this cast throws, so a failed login
        // stops the fixture here.
        val loginData = results.poll() as LoginData
        // The cookies go under the per-server-and-account name that the connection's cookie store
        // and API table cache share.
        manager.copyCookie(CookieUtil.getCookieName(loginData.baseUrl!!, loginData.account, context))
        BCLoginManager.saveLogin(context, loginData)
        // commit writes synchronously, so the consent flag is stored before any activity starts.
        context.getSharedPreferences("gdpr_helper", Context.MODE_PRIVATE).edit().putBoolean("agreed", true).commit()
    }

    /** Runs the main looper until [condition] holds (20 s at most). */
    fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms; after 20 s the final assertTrue checks once more and fails with
        // "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            // Runs the tasks posted to the main looper, such as coroutines on Dispatchers.Main,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    /** The next activity [activity] starts. */
    fun started(activity: Activity): Intent {
        var intent: Intent? = null
        // The intent is kept while checking, because nextStartedActivity removes it from the
        // shadow's queue.
        waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    /** Builds the activity of [intent] as the system would start it. */
    fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Starts the app from its launcher intent and follows the splash to the page it opens. */
    fun <T : Activity> startApp(): T {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Advances the main looper's clock by one second, so anything the splash posts with up to
        // that delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        return open(started(splash))
    }
}
