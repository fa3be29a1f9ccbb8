package com.zalvono.dscam.models

import android.content.Context
import android.content.Intent
import com.zalvono.bee.cam.ui.floatingplayer.FloatingPlayerActivity
import java.lang.ref.WeakReference

/** Opens the floating player on a camera's recordings and hands out the one on screen. */
object FloatingPlayerManager {
    private var floatingPlayer = WeakReference<FloatingPlayerActivity>(null)

    /** Opens the floating player on the recordings of camera [cameraId]. */
    @JvmStatic
    fun open(context: Context, cameraId: Int) {
        context.startActivity(Intent(context, FloatingPlayerActivity::class.java).putExtra("camId", cameraId))
    }

    /** The floating player on screen; null when there is none. */
    @JvmStatic
    fun getFloatingPlayer(): FloatingPlayerActivity? = floatingPlayer.get()

    internal fun attach(player: FloatingPlayerActivity) {
        floatingPlayer = WeakReference(player)
    }

    internal fun detach(player: FloatingPlayerActivity) {
        if (floatingPlayer.get() === player) floatingPlayer.clear()
    }
}
