/*
 * Gives Robolectric a browser, so the web login can open its page and be signed in without a
 * device. install registers a browser package in the shadow package manager, with a browsable
 * http/https activity and a Custom Tabs service. It has to run before the login code looks for a
 * browser. signIn then plays the user's part on the station's login page over plain HTTP. It
 * returns the Location header of the form post, after checking that it starts with the app's
 * redirect URI.
 */
package com.zalvono.sylibx.login

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.zalvono.sylibx.login.util.SynoLoginUtil
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The phone's browser, in which the web login opens the station's login page (Custom Tabs). */
object WebLoginBrowser {
    fun install(context: Context) {
        // Every registration below goes through the shadow package manager, so it lasts only for
        // the current Robolectric test.
        val pm = shadowOf(context.packageManager)
        val chrome = "com.android.chrome"
        pm.installPackage(PackageInfo().apply {
            packageName = chrome
            applicationInfo = ApplicationInfo().apply { packageName = chrome }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("01"))
        })
        val activity = ComponentName(chrome, "$chrome.Browser")
        // The activity is exported so that it can resolve VIEW intents coming from the app's
        // package.
        pm.addActivityIfNotPresent(activity).exported = true
        // The filter takes VIEW intents with the BROWSABLE and DEFAULT categories for both http
        // and https, which is what a link-opening browser answers.
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
        val tabs = ComponentName(chrome, "$chrome.Tabs")
        pm.addServiceIfNotPresent(tabs)
        // Registering the Custom Tabs action on a service makes the package resolve as a Custom
        // Tabs provider.
        pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        // Binding to the Custom Tabs service is made to fail, so resolving the service succeeds
        // but no connection to it is ever made.
        shadowOf(context.applicationContext as Application).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    /** Signs in as a user does on the login page the browser shows; returns the redirect to the app. */
    fun signIn(context: Context, page: String, account: String, password: String): String {
        // Redirects are not followed, so the redirect to the app's URI stays in the Location
        // header instead of being fetched.
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        // The GET must return a page containing a form before the credentials are posted to the
        // same URL.
        assertTrue(browser.newCall(Request.Builder().url(page).build()).execute().body!!.string().contains("<form"))
        val form = FormBody.Builder().add("account", account).add("passwd", password).build()
        // The header is asserted non-null, so a post that doesn't redirect fails here.
        val redirect = browser.newCall(Request.Builder().url(page).post(form).build()).execute().header("Location")!!
        assertTrue(redirect, redirect.startsWith(SynoLoginUtil.getRedirectUri(context)!!))
        return redirect
    }
}
