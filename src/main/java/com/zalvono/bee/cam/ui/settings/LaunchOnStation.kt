package com.zalvono.bee.cam.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.dscam.R
import com.zalvono.sylibx.webapi.ConnectionManager
import com.zalvono.sylibx.webapi.throwable.WebApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [block] with the connection to the logged-in station in the view model's scope; a failure is shown as a toast. */
internal fun ViewModel.launchOnStation(context: Context, block: suspend (ConnectionManager) -> Unit): Job = viewModelScope.launch {
    try {
        block(BCLoginManager.getConnectionManager(context) ?: throw IllegalStateException("not logged in"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, e.errorText(context), Toast.LENGTH_LONG).show()
    }
}

/** The text shown for a failure: the web API's message for its error, else the app's own error text. */
internal fun Exception.errorText(context: Context): String = (this as? WebApiException)?.getMessage(context) ?: context.getString(R.string.error)
