package com.zalvono.sylibx.ui.style

import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import com.zalvono.sylibx.login.util.InsetsPaddingListener

/** Edge-to-edge screens: the content is drawn behind the system bars and padded clear of them. */
object InsetsHelper {
    enum class Direction { ALL }

    fun enableEdgeToEdge(activity: ComponentActivity) = activity.enableEdgeToEdge()

    /** Pads the view by the system bars and display cutout, on every side. */
    fun applyWindowInsets(view: View, direction: Direction) {
        ViewCompat.setOnApplyWindowInsetsListener(view, InsetsPaddingListener(view))
    }
}
