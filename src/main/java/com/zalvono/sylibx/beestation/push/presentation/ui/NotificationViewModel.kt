/*
 * Reads and changes this phone's notification pairing and settings on the logged-in station. Every
 * public action goes through update, which marks loading, runs on the IO dispatcher, gets the work
 * environment and push token, runs the change, then re-reads pairing status and settings and
 * replaces the whole state. A failure keeps the previous state and adds an error message. The init
 * block runs an empty change, which is the first load.
 */
package com.zalvono.sylibx.beestation.push.presentation.ui

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zalvono.bee.cam.domain.auth.BCWorkEnvironment
import com.zalvono.device.PushProvider
import com.zalvono.dscam.misc.App
import com.zalvono.sylibx.beestation.push.data.local.preference.PushPreferences
import com.zalvono.sylibx.syapi.sns.SnsDeviceInfo
import com.zalvono.sylibx.syapi.sns.SnsPairInstance
import com.zalvono.sylibx.syapi.webapi.data.PersonalNotificationSettings
import com.zalvono.sylibx.syapi.webapi.net.ApiRequestCall
import com.zalvono.sylibx.syapi.webapi.net.exceptions.Common
import com.zalvono.sylibx.syapi.webapi.net.exceptions.WebApiErrorException
import com.zalvono.sylibx.syapi.webapi.request.ApiPersonalNotificationMobile
import com.zalvono.sylibx.syapi.webapi.request.ApiPersonalNotificationSetting
import com.zalvono.sylibx.syapi.webapi.vos.response.BasicResponseVo
import com.zalvono.sylibx.syapi.webapi.work.AbstractApiRequestWork
import com.zalvono.sylibx.syapi.webapi.work.environment.WorkEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The station's notifications for this phone, read and changed through the request works of the
 * logged-in station: the pairing of the push provider's token (SYNO.Personal.Notification.Mobile)
 * and the app's settings (SYNO.Personal.Notification.Settings).
 */
internal class NotificationViewModel(
    private val context: Context,
    private val pushPreferences: PushPreferences,
) : ViewModel() {
    companion object {
        val FACTORY: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                NotificationViewModel(context = App.getContext(), pushPreferences = PushPreferences.getInstance(App.getContext()))
            }
        }
    }

    private val viewModelState = MutableStateFlow(ViewModelState())

    /**
     * WhileSubscribed(5000) keeps the upstream alive five seconds after the last collector leaves,
     * so a rotation does not restart it; the initial value is the default state: loading, nothing
     * read.
     */
    val uiState: StateFlow<NotificationUiState> = flow { viewModelState.collect(NotificationStateCollector(this)) }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = viewModelState.value.toUiState(),
        )

    private val packageName = context.packageName

    init {
        // An empty change still runs the full update, so creating the view model starts the first
        // read.
        update { _, _ -> }
    }

    /** Pairs this phone with the station for the app's notifications, its target the stored provider token. */
    fun pair() = update { env, token ->
        val version = context.packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        request(env) {
            ApiPersonalNotificationMobile().setAsPair(
                SnsPairInstance(packageName, token), SnsDeviceInfo(Build.MODEL, version, Build.VERSION.RELEASE), false, packageName,
            )
        }
    }

    fun setMobileEnabled(enabled: Boolean) = update { env, _ ->
        val settings = viewModelState.value.settings ?: PersonalNotificationSettings()
        request(env) { ApiPersonalNotificationSetting().setAsSetMobileEnable(packageName, settings, enabled) }
    }

    /** The provider token kept in the push preferences; the first time, the provider hands it and it is stored. */
    private suspend fun storedToken(): String =
        pushPreferences.providerToken.first() ?: PushProvider.getToken(context).also { pushPreferences.setProviderToken(it) }

    /** Runs the change on the station, then reads the state again from it. */
    private fun update(change: (env: WorkEnvironment, token: String) -> Unit) {
        // Set synchronously before the launch, so the screen disables its controls before the
        // request starts.
        viewModelState.update { it.copy(isLoading = true) }
        viewModelScope.launch(Dispatchers.IO) {
            // A null environment ends the update with loading cleared and no error set.
            val env = BCWorkEnvironment.get(context) ?: return@launch viewModelState.update { it.copy(isLoading = false) }
            // The new state is assigned only after every request succeeded; being a fresh
            // ViewModelState, it also drops an earlier errorMessage.
            viewModelState.value = try {
                val token = storedToken()
                // Fetches the station's API info first when the API manager has no entry for the
                // Mobile API yet; later updates skip this.
                if (env.apiManager.retrieve(ApiPersonalNotificationMobile.API_NAME) == null) env.generateFetchWebApiWork().doWork()
                change(env, token)
                // Status is read after the change, so a pair just requested shows as paired; a
                // missing "paired" field counts as not paired.
                val stat = request(env) { ApiPersonalNotificationMobile().setAsStat(SnsPairInstance(packageName, token)) }
                ViewModelState(
                    isLoading = false,
                    isRead = true,
                    isPaired = stat.data?.get("paired")?.asBoolean == true,
                    settings = request(env) { ApiPersonalNotificationSetting().setAsGet(packageName) }.data,
                )
            } catch (e: Exception) {
                // Keeps the last good state with loading cleared; the station's error message is
                // preferred, else the exception's message, which may be null.
                viewModelState.value.copy(isLoading = false, errorMessage = (e as? WebApiErrorException)?.errorMessage ?: e.message)
            }
        }
    }

    /** A work of one request: its answer, or the work's exception (a failed answer without its error: the unknown error). */
    private class RequestWork<Vo : BasicResponseVo>(env: WorkEnvironment, private val call: () -> ApiRequestCall<Vo>) :
        AbstractApiRequestWork<Vo, Vo>(env) {
        override fun onPrepareRequestCall(): ApiRequestCall<Vo> = call()
        override fun getResult(): Vo? = responseVo
        override fun checkResponse() {
            super.checkResponse()
            if (!responseVo.isSuccess) throwWebApiErrorException(Common.WEBAPI_ERROR.UNKNOWN.code)
        }
    }

    private fun <Vo : BasicResponseVo> request(env: WorkEnvironment, call: () -> ApiRequestCall<Vo>): Vo {
        val work = RequestWork(env, call).apply { doWork() }
        // The work keeps its exception rather than throwing it, so it is rethrown here to reach
        // update's catch; a null result fails checkNotNull with IllegalStateException.
        work.exception?.let { throw it }
        return checkNotNull(work.result)
    }
}
