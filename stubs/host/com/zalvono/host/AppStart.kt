/*
 * The host's part of the start command (see README): Robolectric stands in for the phone. It launches the app
 * from its MAIN/LAUNCHER intent, follows the activities the app starts, lets the 1 s splash pass, then saves
 * a PNG of the screen to target/start/screen.png and prints the texts on screen. As the phone's part, it
 * installs the Android KeyStore stand-in; the NAS stand-in runs beside it on 127.0.0.1, port -Dnas.port
 * (default 5000). Not a test: run it with mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.zalvono.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalvono.device.AndroidKeyStoreStandIn
import com.zalvono.nas.NasServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val nas = NasServer(Integer.getInteger("nas.port", 5000)).start()
        println("nas: listening on ${nas.address}")
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var top: Activity? = null
        while (intent != null) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            println("start: ${cls.name} ${intent.action ?: ""}")
            top = Robolectric.buildActivity(cls, intent).setup().get()
            intent = settle(top)
        }
        val activity = top!!
        val dialogs = ShadowDialog.getShownDialogs().filter(Dialog::isShowing)
        val roots = listOf(activity.window.decorView) + dialogs.map { it.window!!.decorView }
        save(roots, File("target/start/screen.png"))
        println("screen: ${activity.javaClass.name}")
        roots.forEach { root -> texts(root).forEach { println("text: $it") } }
        nas.stop()
    }

    /** Runs the main looper for the app's own delays; returns the next activity the app starts, if any. */
    private fun settle(activity: Activity): Intent? {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun save(roots: List<View>, file: File) {
        val screen = roots.first()
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        screen.draw(canvas)
        roots.drop(1).forEach { dialog ->
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            canvas.translate((bitmap.width - dialog.width) / 2f, (bitmap.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.absolutePath}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
