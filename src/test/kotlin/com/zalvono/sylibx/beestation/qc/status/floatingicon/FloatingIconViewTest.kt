/*
 * Tests FloatingIconView and FloatingIcon under Robolectric. A drag keeps a 50 by 50 icon inside a
 * 200 by 300 FrameLayout, and only a small movement counts as a click. After updateSize the
 * image's content width is checked, and release removes the shown icon from the activity's decor
 * view.
 */
package com.zalvono.sylibx.beestation.qc.status.floatingicon

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingIconViewTest {

    @Test
    fun aDragStaysInsideTheParentAndOnlyATapClicks() {
        val parent = FrameLayout(ApplicationProvider.getApplicationContext())
        val icon = FloatingIconView(parent.context)
        parent.addView(icon, FrameLayout.LayoutParams(50, 50))
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 200, 300)
        var clicks = 0
        icon.setOnClickListener { clicks++ }
        // The first point is sent as DOWN and the last as UP; every point in between is sent as
        // MOVE.
        fun touch(vararg moves: Pair<Float, Float>) = moves.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == moves.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }

        // Down at (10, 10), then moved to (500, -100): x is clamped to 200 - 50 = 150 and y to 0.
        touch(10f to 10f, 500f to -100f, 500f to -100f)
        assertEquals(150 to 0, icon.getPosition()) // right edge less the icon, top edge
        // Starting from (150, 0), the move is (-30, +70) from the down point, giving (120, 70);
        // the up at (15, 20) leaves that position.
        touch(10f to 10f, -20f to 80f, 15f to 20f)
        assertEquals(120 to 70, icon.getPosition()) // moved from where the drag began
        assertEquals(0, clicks)

        // Down and up 9 px apart on each axis: a tap, so the listener counts one click.
        touch(10f to 10f, 19f to 1f)
        assertEquals(1, clicks) // under 10 px each way is a tap
    }

    @Test
    fun theImageTakesTheIconSizeInsideTheCircle() {
        val icon = FloatingIconView(ApplicationProvider.getApplicationContext())
        // After updateSize(100, 50) on a 100 px view, the image's width less its padding must be
        // 50.
        icon.updateSize(100, 50)
        icon.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        icon.layout(0, 0, 100, 100)
        val image = icon.getChildAt(0)
        assertEquals(50, image.width - image.paddingLeft - image.paddingRight)
    }

    @Test
    fun releaseTakesTheShownIconOffTheActivity() {
        val floating = FloatingIcon(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val decor = activity.window.decorView as ViewGroup
        floating.show()
        assertTrue((0 until decor.childCount).any { decor.getChildAt(it) is FloatingIconView })
        floating.release()
        // Idling runs any removal that release posted before the decor view is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse((0 until decor.childCount).any { decor.getChildAt(it) is FloatingIconView })
    }
}
