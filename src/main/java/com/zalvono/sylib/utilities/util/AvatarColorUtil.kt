package com.zalvono.sylib.utilities.util

import android.content.Context
import android.graphics.Color

/** The colour of an account's avatar: the same account always gets the same one of a few colours. */
object AvatarColorUtil {
    private val COLORS = listOf("#1F77B4", "#2CA02C", "#D62728", "#9467BD", "#8C564B", "#E377C2", "#17BECF", "#BC8C00")
        .map(Color::parseColor)

    @JvmStatic
    fun getAvatarColor(account: String, context: Context): Int = COLORS[Math.floorMod(account.hashCode(), COLORS.size)]
}
