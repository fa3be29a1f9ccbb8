/*
 * Captures the view's padding once, then on every insets dispatch re-applies that base plus the
 * current insets and consumes them.
 */
package com.zalvono.sylibx.login.util

import android.graphics.Rect
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

/**
 * A listener that adds the system bar and display cutout insets to the target view's initial padding.
 */
class InsetsPaddingListener internal constructor(view: View) : OnApplyWindowInsetsListener {

    /**
     * Lazy, so the padding is read on the first dispatch and then kept. Later dispatches add
     * insets to this base rather than to already padded values. For example, a top padding of 16
     * with a 24 px status bar gives 40, and a later 0 inset restores 16.
     */
    private val initPadding: Rect by lazy {
        Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val barsAndCutout = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        v.setPadding(
            initPadding.left + barsAndCutout.left,
            initPadding.top + barsAndCutout.top,
            initPadding.right + barsAndCutout.right,
            initPadding.bottom + barsAndCutout.bottom,
        )
        // Returns CONSUMED so the insets are reported as fully used by this view.
        return WindowInsetsCompat.CONSUMED
    }
}
