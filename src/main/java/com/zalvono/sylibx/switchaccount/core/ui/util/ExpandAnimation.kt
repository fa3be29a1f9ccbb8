package com.zalvono.sylibx.switchaccount.core.ui.util

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

private const val DURATION_MS = 200L

/** Shows the view (visible at once) fading in. */
fun View.getExpandAnimation(): Animation {
    visibility = View.VISIBLE
    return AlphaAnimation(0f, 1f).apply { duration = DURATION_MS }
}

/** Fades the view out; it is gone once the animation ends. */
fun View.getCollapseAnimation(): Animation = AlphaAnimation(1f, 0f).apply {
    duration = DURATION_MS
    setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            visibility = View.GONE
        }
    })
}
