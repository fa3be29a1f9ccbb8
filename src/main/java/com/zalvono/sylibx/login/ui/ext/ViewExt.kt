/*
 * Provides small helpers that the login screens use to apply colour and dimension resources to
 * views and to set the icon contrast of the system bars. Each tint helper resolves the colour id
 * through ContextCompat with the view's own context and wraps the result in a list that holds one
 * colour for all states.
 */
package com.zalvono.sylibx.login.ui.ext

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Throws Resources.NotFoundException for an unknown id; only the dimension helper catches it.
 */
fun getColorByRes(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

/** The dimension in pixels, or 0 when the resource does not exist. */
fun getDimensionOrZero(context: Context, @DimenRes dimenRes: Int): Float =
    try {
        // Returns pixels, fractions kept: 4dp at density 2.75 gives 11.0.
        context.resources.getDimension(dimenRes)
    } catch (e: Resources.NotFoundException) {
        0f
    }

fun View.setBackgroundTintByRes(@ColorRes colorRes: Int) {
    // Applies one colour to every state, which replaces any state-dependent tint the background
    // had.
    backgroundTintList = ColorStateList.valueOf(getColorByRes(context, colorRes))
}

fun ProgressBar.setIndeterminateTintByRes(@ColorRes colorRes: Int) {
    indeterminateTintList = ColorStateList.valueOf(getColorByRes(context, colorRes))
}

fun TextView.setTextColorByRes(@ColorRes colorRes: Int) = setTextColor(getColorByRes(context, colorRes))

/** Tints the thumb: the colour when on, grey when off. */
fun SwitchCompat.setSwitchTint(@ColorRes colorRes: Int) {
    // States are matched in order, so the checked row must stay first; the empty set matches every
    // remaining state.
    thumbTintList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(getColorByRes(context, colorRes), Color.LTGRAY)
    )
}

/** Dark system bars: light icons. */
fun systemBarsToDark(controller: WindowInsetsControllerCompat) {
    // False asks for light icons, which stay readable on dark bars.
    controller.isAppearanceLightStatusBars = false
    controller.isAppearanceLightNavigationBars = false
}

/** Light system bars: dark icons. */
fun systemBarsToLight(controller: WindowInsetsControllerCompat) {
    controller.isAppearanceLightStatusBars = true
    controller.isAppearanceLightNavigationBars = true
}
