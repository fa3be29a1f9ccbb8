package com.zalvono.sylibx.switchaccount.core

/**
 * Empties the singletons of the login screens, as a new process has them (Robolectric keeps them
 * from one test to the next, with the Application they were made with).
 */
fun newProcess() = listOf(
    "androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory" to "_instance",
    "com.zalvono.bee.cam.domain.auth.BCLoginManager" to "connection",
    "com.zalvono.bee.cam.domain.auth.BCWorkEnvironment" to "environment",
    "com.zalvono.sylibx.switchaccount.core.manager.CookieManager" to "instance",
    "com.zalvono.sylibx.switchaccount.core.history.manager.ShareHistoryManager" to "sInstance",
    "com.zalvono.sylibx.switchaccount.core.history.DistributeSyncStorage" to "instance",
).forEach { (cls, field) -> Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
