/*
 * A circular, draggable badge that stacks an image child and a text child and shows only one of
 * them at a time. Dragging, setPosition and getPosition all work through FrameLayout.LayoutParams
 * margins with TOP|START gravity, so the view must sit directly in a FrameLayout for any of them
 * to work. A drag is clamped so the badge stays inside the system-bar insets, and a touch that
 * barely moves counts as a tap and goes to performClick. updateSize resizes the circle, the icon
 * and the text's autosize range together.
 */
package com.zalvono.sylibx.beestation.qc.status.floatingicon

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import kotlin.math.abs

class FloatingIconView(
    context: Context,
) : FrameLayout(context) {
    private val imageView: ImageView = ImageView(context)
    private val textView: TextView = TextView(context)
    /**
     * Caches the last resource passed to updateImage(Int) so that setting the same id again skips
     * reloading it; 0 means nothing is cached.
     */
    private var iconResId: Int = 0

    // store drag start info
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * Margins captured at ACTION_DOWN, so each MOVE is computed from the start point plus the
     * total finger travel rather than by adding up small steps.
     */
    private var downMarginLeft = 0
    private var downMarginTop = 0

    private val ovalBackground = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // semi-transparent black
        setColor(0x80000000.toInt())
    }

    init {
        // 1) Crop everything to the oval's background
        background = ovalBackground
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true

        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // 2) Make imageView fill parent & center it
        val imgLp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(imageView, imgLp)

        textView.apply {
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Uniform autosize with the default range; updateSize later replaces it with a range
            // scaled to the container.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                this,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM,
            )
            // Hidden at first, so the view starts in image mode.
            visibility = GONE
        }
        val txtLp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ).apply {
            gravity = Gravity.CENTER
        }
        addView(textView, txtLp)

        setupDragListener()
    }

    /**
     * The touch listener consumes every event, so click listeners run only when the ACTION_UP
     * branch calls this; it returns true to report the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDragListener() {
        setOnTouchListener { _, event ->
            val parent = parent as? FrameLayout ?: return@setOnTouchListener false
            val lp = layoutParams as? LayoutParams ?: return@setOnTouchListener false

            when (event.actionMasked) {
                // Returning true for DOWN is what makes the later MOVE and UP events reach this
                // listener.
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downMarginLeft = lp.leftMargin
                    downMarginTop = lp.topMargin
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    // how far the finger moved in each axis
                    val dx = (event.rawX - downRawX).toInt()
                    val dy = (event.rawY - downRawY).toInt()

                    // fetch real system-bar insets
                    val insets = ViewCompat.getRootWindowInsets(this@FloatingIconView)
                        ?.getInsets(WindowInsetsCompat.Type.systemBars())
                    val leftInset = insets?.left ?: 0
                    val rightInset = insets?.right ?: 0
                    val topInset = insets?.top ?: 0
                    val bottomInset = insets?.bottom ?: 0
                    val minX = leftInset
                    val minY = topInset
                    // For example, in a 1080px-wide parent with a 144px view and no right inset,
                    // maxX is 1080 - 144 - 0 = 936.
                    val maxX = parent.width - this@FloatingIconView.width - rightInset
                    val maxY = parent.height - this@FloatingIconView.height - bottomInset

                    // compute new top-left
                    val rawLeft = downMarginLeft + dx
                    // For example, with downMarginLeft 100 and a drag of -150, rawLeft is -50,
                    // which is clamped up to leftInset (0 with no insets).
                    val newLeft = rawLeft.coerceIn(minX, maxX)
                    val rawTop = downMarginTop + dy
                    val newTop = rawTop.coerceIn(minY, maxY)

                    // apply
                    lp.leftMargin = newLeft
                    lp.topMargin = newTop
                    // TOP|START makes the margins act as plain offsets from the parent's top-left
                    // corner, whatever gravity the view had before.
                    lp.gravity = Gravity.TOP or Gravity.START
                    // Setting the params again makes the view lay out once more at its new place.
                    layoutParams = lp
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // if it was essentially a tap (little movement), call performClick()
                    val dx = abs(event.rawX - downRawX)
                    val dy = abs(event.rawY - downRawY)
                    if (dx < 10 && dy < 10) performClick()
                    true
                }

                // A cancelled gesture is consumed and gives no click; the badge stays where the
                // last MOVE left it.
                MotionEvent.ACTION_CANCEL -> true

                else -> false
            }
        }
    }

    /** Change the foreground tint of both image & text */
    fun updateContentColor(color: Int) {
        imageView.setColorFilter(color)
        textView.setTextColor(color) // foreground
    }

    fun updateBackgroundColor(color: Int) {
        // This changes the same drawable that is set as the background, so the new colour shows
        // without setting the background again.
        ovalBackground.setColor(color) // background
    }

    /** Get the current (left, top) margins of the icon */
    fun getPosition(): Pair<Int, Int> {
        // Returns (-1, -1) when the view has no FrameLayout params, for example before it is added
        // to a FrameLayout.
        val lp = layoutParams as? LayoutParams ?: return Pair(-1, -1)
        return Pair(lp.leftMargin, lp.topMargin)
    }

    /** Set the icon to an absolute (left, top) position */
    fun setPosition(left: Int, top: Int) {
        // Does nothing without FrameLayout params. Unlike a drag, this position is not clamped to
        // the insets.
        val lp = layoutParams as? LayoutParams ?: return
        lp.leftMargin = left
        lp.topMargin = top
        lp.gravity = Gravity.TOP or Gravity.START
        layoutParams = lp
    }

    /** Swap in a new drawable for the floating icon */
    fun updateImage(drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
        // The resource shown before is gone, so setting it again must load it.
        iconResId = 0
    }

    /** Swap in a new resource image for the floating icon. */
    fun updateImage(resId: Int) {
        // Clearing iconResId in updateImage(Drawable) makes sure a resource shown before a
        // drawable is loaded again here.
        if (resId != iconResId) {
            imageView.setImageResource(resId)
            iconResId = resId
        }
    }

    /** Show text mode */
    fun showText(
        text: String,
        color: Int? = null,
        typeface: Typeface? = null,
        style: Int? = null,
    ) {
        textView.text = text
        // apply optional styling
        if (color != null) textView.setTextColor(color)
        // Whichever of the two is missing falls back: the current typeface, or Typeface.NORMAL.
        // For example, passing only style = BOLD keeps the current face and makes it bold.
        if (typeface != null || style != null) {
            textView.setTypeface(typeface ?: textView.typeface, style ?: Typeface.NORMAL)
        }
        // Text and image modes are exclusive, so the mode shown is the one set by the last
        // showText or showImage call.
        textView.visibility = VISIBLE
        imageView.visibility = GONE
    }

    /** Show image mode */
    fun showImage(drawable: Drawable?) {
        imageView.visibility = VISIBLE
        textView.visibility = GONE
        // The Drawable overload also clears the cached resource id.
        updateImage(drawable)
    }

    fun showImage(resId: Int) {
        imageView.visibility = VISIBLE
        textView.visibility = GONE
        updateImage(resId)
    }

    /** Apply new container and icon sizes to both image & text views */
    fun updateSize(containerPx: Int, iconPx: Int) {
        // outer circle
        layoutParams?.apply {
            // If the view has no layout params yet, the size change is skipped.
            width = containerPx
            height = containerPx
        }
        // the image is sized to the icon and centered; the text gets padding to match outer/inner ratio
        val pad = (containerPx - iconPx) / 2
        imageView.layoutParams?.apply {
            width = iconPx
            height = iconPx
        }
        // The icon's size is set directly, and its CENTER gravity from init keeps it in the
        // middle, so it needs no padding.
        imageView.setPadding(0, 0, 0, 0)

        textView.layoutParams?.apply {
            width = LayoutParams.MATCH_PARENT
            height = LayoutParams.MATCH_PARENT
        }
        textView.setPadding(pad, pad, pad, pad)

        val minSp = 6
        // Converts the container's px to dp and uses that number as the top sp size. At density 3,
        // a 144px container gives 48, and a 20px one gives 6, which is raised to 8 so the top size
        // stays above minSp.
        val maxSp = (containerPx / context.resources.displayMetrics.density).toInt()
            .coerceAtLeast(minSp + 2)
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            textView,
            minSp,
            maxSp,
            1, // step size of 1sp
            TypedValue.COMPLEX_UNIT_SP,
        )
    }
}
