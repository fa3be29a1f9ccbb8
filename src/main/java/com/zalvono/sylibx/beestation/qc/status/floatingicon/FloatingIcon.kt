/*
 * Keeps one small view floating over whichever resumed Activity passes a filter, by adding it to
 * that activity's decor view (a FrameLayout) and removing it again when that activity pauses.
 * Lifecycle callbacks record the top activity: show() attaches to it, each later resume
 * re-attaches while showing, and a pause detaches. The position is kept as a pair of ratios within
 * the area left after the system-bar insets and the icon's own size are subtracted. That lets it
 * carry across activities and across decor resizes. Every public method runs as a coroutine on the
 * main dispatcher and checks the released flag first.
 */
package com.zalvono.sylibx.beestation.qc.status.floatingicon

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Creating an instance registers the lifecycle callbacks at once. sizeDp is clamped to 24..128 and
 * alpha to 0..1, and the default filter accepts every activity.
 */
class FloatingIcon(
    private val application: Application,
    private val activityFilter: (Activity) -> Boolean = { true },
    sizeDp: Int = DEFAULT_SIZE_DP,
    private var contentColor: Int = DEFAULT_CONTENT_COLOR,
    private var backgroundColor: Int = DEFAULT_BACKGROUND_COLOR,
    alpha: Float = DEFAULT_ALPHA
) {

    companion object {
        private const val TAG = "FloatingIcon"
        private const val MIN_SIZE_DP = 24
        private const val MAX_SIZE_DP = 128
        private const val DEFAULT_SIZE_DP = 48
        private const val DEFAULT_CONTENT_COLOR = Color.WHITE
        private const val DEFAULT_BACKGROUND_COLOR = Color.BLACK
        private const val DEFAULT_ALPHA = 0.5f
        /**
         * Example: 48 dp at density 2 gives a 96 px container and (96 * 0.75).toInt() = 72 px of
         * content.
         */
        private const val ICON_RATIO = 0.75f // 內容佔容器比例
    }

    private data class Insets(val left: Int, val top: Int, val right: Int, val bottom: Int)

    private val floatingView = FloatingIconView(application)
    // Main.immediate runs a launched block straight away when the caller is already on the main
    // thread, and posts it otherwise. SupervisorJob keeps one failing child from cancelling the
    // scope.
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var currentActivity: Activity? = null
    // topActivity is the last resumed activity, even while hidden, so a later show() has a target.
    // currentActivity is the one whose decor view holds the icon right now.
    private var topActivity: Activity? = null
    private var isShowing = false
    private var isAttached = false
    private var released = false
    private var currentSizeDp = sizeDp.coerceIn(MIN_SIZE_DP, MAX_SIZE_DP)

    // 記住相對位置比例（依據當前 container size 計算）
    private var savedRatioX = -1f
    // A negative value means no position has been saved yet, so attachTo falls back to the centred
    // top position.
    private var savedRatioY = -1f

    // Layout change 偵測相關
    private var layoutChangeListener: View.OnLayoutChangeListener? = null
    // Zero means the decor size has not been recorded yet. In that case the layout listener only
    // records the new size and does not rescale.
    private var lastDecorWidth = 0
    private var lastDecorHeight = 0

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    init {
        val density = application.resources.displayMetrics.density
        val initialSizePx = (currentSizeDp * density).toInt()
        val initialContentPx = (initialSizePx * ICON_RATIO).toInt()
        floatingView.updateSize(initialSizePx, initialContentPx)
        floatingView.updateContentColor(contentColor)
        floatingView.updateBackgroundColor(backgroundColor)
        floatingView.alpha = alpha.coerceIn(0f, 1f)
        registerActivityLifecycle()
    }

    private fun registerActivityLifecycle() {
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            // The activity is recorded before the checks so that show() can use it later even if
            // nothing is attached now.
            override fun onActivityResumed(activity: Activity) {
                topActivity = activity
                if (isShowing && !released && activityFilter(activity)) attachTo(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Identity checks mean only the activity actually being paused is cleared or
                // detached.
                if (topActivity === activity) topActivity = null
                if (activity === currentActivity) detachFromCurrent()
            }

            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        lifecycleCallbacks = callbacks
        application.registerActivityLifecycleCallbacks(callbacks)
    }

    // Falls back to zero on every side when the decor view has no root insets yet.
    private fun getInsets(decorView: View): Insets {
        val insets = ViewCompat.getRootWindowInsets(decorView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars())
        return Insets(
            left = insets?.left ?: 0,
            top = insets?.top ?: 0,
            right = insets?.right ?: 0,
            bottom = insets?.bottom ?: 0
        )
    }

    /**
     * 從座標計算比例，使用當前 container size
     */
    private fun positionToRatio(x: Int, y: Int, viewSize: Int, decorView: View): Pair<Float, Float> {
        return positionToRatioWithDimensions(x, y, viewSize, decorView, decorView.width, decorView.height)
    }

    /**
     * 從座標計算比例，使用指定的 container dimensions（供 layout change listener 使用）
     */
    private fun positionToRatioWithDimensions(
        x: Int,
        y: Int,
        viewSize: Int,
        decorView: View,
        containerW: Int,
        containerH: Int
    ): Pair<Float, Float> {
        val insets = getInsets(decorView)

        // Example: container 1080 wide, view 96 and no side insets give availW 984. An x of 492
        // then maps to ratio 0.5.
        val availW = containerW - viewSize - insets.left - insets.right
        val availH = containerH - viewSize - insets.top - insets.bottom

        // When the icon does not fit (avail <= 0), the ratio is 0 rather than a division by zero
        // or a negative value.
        val ratioX = if (availW > 0) (x - insets.left).toFloat() / availW else 0f
        val ratioY = if (availH > 0) (y - insets.top).toFloat() / availH else 0f

        return Pair(ratioX.coerceIn(0f, 1f), ratioY.coerceIn(0f, 1f))
    }

    /**
     * 從比例計算座標，使用給定的 container size
     */
    private fun ratioToPosition(ratioX: Float, ratioY: Float, viewSize: Int, decorView: FrameLayout): Pair<Int, Int> {
        val insets = getInsets(decorView)

        // This is the inverse of positionToRatioWithDimensions. Example: ratio 0.5 with width
        // 1080, view 96 and no side insets gives x = 492.
        val availW = decorView.width - viewSize - insets.left - insets.right
        val availH = decorView.height - viewSize - insets.top - insets.bottom

        val rawX = insets.left + (ratioX * availW.coerceAtLeast(0)).toInt()
        val rawY = insets.top + (ratioY * availH.coerceAtLeast(0)).toInt()

        // The upper bound is raised to at least the inset so that coerceIn never gets max < min,
        // which would throw when the container is smaller than the icon.
        val x = rawX.coerceIn(insets.left, (decorView.width - viewSize - insets.right).coerceAtLeast(insets.left))
        val y = rawY.coerceIn(insets.top, (decorView.height - viewSize - insets.bottom).coerceAtLeast(insets.top))

        return Pair(x, y)
    }

    private fun attachTo(activity: Activity) {
        // Detaching first saves the position from the previous host as ratios and drops its layout
        // listener.
        detachFromCurrent()

        val parent = floatingView.parent
        // A view can have only one parent, and addView throws if it already has one.
        if (parent is ViewGroup) parent.removeView(floatingView)

        // Throws ClassCastException if the decor view is not a FrameLayout.
        val decorView = activity.window.decorView as FrameLayout
        val density = activity.resources.displayMetrics.density
        val initialViewPx = (currentSizeDp * density).toInt()

        val layoutParams = FrameLayout.LayoutParams(
            initialViewPx,
            initialViewPx
        ).apply {
            // With top-start gravity, leftMargin and topMargin act as absolute x and y offsets.
            gravity = Gravity.START or Gravity.TOP
        }
        decorView.addView(floatingView, layoutParams)
        currentActivity = activity
        isAttached = true

        // This runs on a later main-thread message, so the decor size and insets are read after
        // addView. Default example: width 1080, view 96 and top inset 63 give margins (492, 63).
        decorView.post {
            val lp = floatingView.layoutParams as? FrameLayout.LayoutParams ?: return@post
            val ratioX = savedRatioX
            val ratioY = savedRatioY
            if (ratioX >= 0 && ratioY >= 0) {
                val (x, y) = ratioToPosition(ratioX, ratioY, initialViewPx, decorView)
                lp.leftMargin = x
                lp.topMargin = y
            } else {
                val (x, y) = ratioToPosition(0.5f, 0f, initialViewPx, decorView)
                lp.leftMargin = x
                lp.topMargin = y
            }
            floatingView.layoutParams = lp
            // Seeds the sizes the layout listener compares against.
            lastDecorWidth = decorView.width
            lastDecorHeight = decorView.height
        }

        // On a decor resize, the current margins become ratios measured against the old size, then
        // positions against the new one. Example: 1080 to 1920 wide with a 96 px icon moves x 492
        // (ratio 0.5) to 912.
        layoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            val newWidth = right - left
            val newHeight = bottom - top

            if (newWidth != lastDecorWidth || newHeight != lastDecorHeight) {
                val oldWidth = lastDecorWidth
                val oldHeight = lastDecorHeight

                lastDecorWidth = newWidth
                lastDecorHeight = newHeight

                // Skips rescaling if the post above has not yet recorded a size.
                if (oldWidth > 0 && oldHeight > 0) {
                    val lp = floatingView.layoutParams as? FrameLayout.LayoutParams ?: return@OnLayoutChangeListener
                    val viewSize = lp.width

                    val (ratioX, ratioY) = positionToRatioWithDimensions(
                        lp.leftMargin, lp.topMargin, viewSize, decorView, oldWidth, oldHeight
                    )
                    savedRatioX = ratioX
                    savedRatioY = ratioY

                    val (newX, newY) = ratioToPosition(savedRatioX, savedRatioY, viewSize, decorView)
                    lp.leftMargin = newX
                    lp.topMargin = newY
                    floatingView.layoutParams = lp
                }
            }
        }
        decorView.addOnLayoutChangeListener(layoutChangeListener)
    }

    // Saves the position as ratios and unhooks from the parent before removing the view. The flags
    // are reset even when nothing was attached.
    private fun detachFromCurrent() {
        if (isAttached) {
            val parent = floatingView.parent
            if (parent is FrameLayout) {
                val (currentX, currentY) = floatingView.getPosition()
                // With a negative coordinate, the previously saved ratios are left unchanged.
                if (currentX >= 0 && currentY >= 0) {
                    val density = application.resources.displayMetrics.density
                    val viewPx = (currentSizeDp * density).toInt()
                    val (ratioX, ratioY) = positionToRatio(currentX, currentY, viewPx, parent)
                    savedRatioX = ratioX
                    savedRatioY = ratioY
                }

                layoutChangeListener?.let { parent.removeOnLayoutChangeListener(it) }
                layoutChangeListener = null

                parent.removeView(floatingView)
            }
        }
        currentActivity = null
        isAttached = false
    }

    // Calling it twice has no further effect. With no top activity, or one the filter rejects,
    // attaching waits for the next onActivityResumed.
    fun show() {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "show() called after release(), ignoring.")
                return@launch
            }
            if (isShowing) return@launch

            isShowing = true
            topActivity?.takeIf(activityFilter)?.let { attachTo(it) }
        }
    }

    // Returns the Job so that release() can join it. Clearing isShowing stops resume callbacks
    // from re-attaching.
    fun hide() = coroutineScope.launch {
        if (released) {
            Log.w(TAG, "hide() called after release(), ignoring.")
            return@launch
        }
        if (!isShowing) return@launch

        isShowing = false
        detachFromCurrent()
    }

    /**
     * 釋放所有資源並終止內部 CoroutineScope。
     * 呼叫後物件不可再用，其他 public API 呼叫無效。
     */
    fun release() {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "release() called after already released, ignoring.")
                return@launch
            }
            // hide() ignores calls once released is true, and launched from here it runs only once
            // this coroutine suspends, so the flag is set after it has run or the view would stay in
            // the decor view.
            val hideJob = hide()
            // After unregistering, no further resume or pause callbacks reach this instance.
            lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
            lifecycleCallbacks = null
            // 等待 hide() 完成
            hideJob.join()
            released = true
            // Cancelling the scope happens last, after the flag is set, so the work above is not
            // cut short.
            coroutineScope.cancel()
        }
    }

    // 圖片 API
    fun setImage(drawable: Drawable) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setImage() called after release(), ignoring.")
                return@launch
            }
            floatingView.showImage(drawable)
        }
    }

    fun setImage(resId: Int) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setImage() called after release(), ignoring.")
                return@launch
            }
            floatingView.showImage(resId)
        }
    }

    // 文字 API，支持可選的顏色、字體、字型
    fun setText(text: String, color: Int? = null, typeface: Typeface? = null, style: Int? = null) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setText() called after release(), ignoring.")
                return@launch
            }
            floatingView.showText(text, color, typeface, style)
        }
    }

    // 更改內部圖文顏色，類似Iconfont 效果
    fun setContentColor(color: Int) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setContentColor() called after release(), ignoring.")
                return@launch
            }
            contentColor = color
            floatingView.updateContentColor(color)
        }
    }

    // 修改背景後景顏色，類似 ImageView tint
    fun setBackgroundColor(color: Int) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setBackgroundColor() called after release(), ignoring.")
                return@launch
            }
            backgroundColor = color
            floatingView.updateBackgroundColor(color)
        }
    }

    // 調整透明度
    fun setAlpha(alpha: Float) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setAlpha() called after release(), ignoring.")
                return@launch
            }
            // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
            floatingView.alpha = alpha.coerceIn(0f, 1f)
        }
    }

    fun setSize(dp: Int) {
        coroutineScope.launch {
            if (released) {
                Log.w(TAG, "setSize() called after release(), ignoring.")
                return@launch
            }
            // Example: 200 dp is clamped to 128; at density 3 that gives 384 px and (384 *
            // 0.75).toInt() = 288 px of content.
            val newSize = dp.coerceIn(MIN_SIZE_DP, MAX_SIZE_DP)
            // attachTo and detachFromCurrent read currentSizeDp, so the new size also applies to
            // the next attach and to saving ratios.
            currentSizeDp = newSize

            val density = application.resources.displayMetrics.density
            val newSizePx = (newSize * density).toInt()
            val newContentSizePx = (newSizePx * ICON_RATIO).toInt()

            floatingView.updateSize(newSizePx, newContentSizePx)

            // A relayout is requested only while showing; a hidden icon picks up the size at its
            // next attach.
            if (isShowing) {
                floatingView.requestLayout()
            }
        }
    }
}
