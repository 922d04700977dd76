/*
 * Draws a rounded highlight around each piece of on-screen text and reports taps. Item rects
 * arrive in screen coordinates and are turned into view-local ones by subtracting the offsets of
 * `PickRootView`. Those offsets are read on each draw, so they follow the root's latest layout.
 * Setting `items` or `selected` forces a redraw. The selected rect is skipped in the main loop and
 * painted last in amber. A press that ends within touch slop of where it began is passed to
 * `onTap` as whole screen pixels.
 */
package com.syriza.tarjuman.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.syriza.tarjuman.R
import kotlin.math.hypot

/**
 * Transparent drawing layer inside the pick overlay: outlines every detected text on
 * screen and reports taps in screen coordinates.
 */
class PickOutlineView(
    context: Context,
    private val root: PickRootView,
    private val onTap: (Int, Int) -> Unit,
) : View(context) {

    /**
     * The rects stay in screen coordinates here; they are mapped to local space only while
     * drawing.
     */
    var items: List<ScreenText> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    /** The bubble the user selected; shown highlighted instead of a faint outline. */
    var selected: Rect? = null
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val radius = 8f * density
    /**
     * Each outline is widened by 2dp on every side of the text bounds.
     */
    private val pad = 2f * density

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = ContextCompat.getColor(context, R.color.pick_outline)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.pick_fill)
    }
    private val selectedStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        color = 0xFFF2B544.toInt()  // amber
    }
    private val selectedFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = 0x33F2B544
    }

    private var downX = 0f
    private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * toLocal writes into this one `RectF` for every item, so onDraw creates no object per rect.
     */
    private val tmp = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ox = root.offsetX.toFloat()
        val oy = root.offsetY.toFloat()
        val sel = selected
        // The selected bubble is drawn separately, on top, so nothing overlapping
        // can hide its highlight (Rect.equals compares coordinates).
        for (item in items) {
            if (sel != null && item.rect == sel) continue
            toLocal(item.rect, ox, oy)
            canvas.drawRoundRect(tmp, radius, radius, fillPaint)
            canvas.drawRoundRect(tmp, radius, radius, outlinePaint)
        }
        if (sel != null) {
            toLocal(sel, ox, oy)
            canvas.drawRoundRect(tmp, radius, radius, selectedFill)
            canvas.drawRoundRect(tmp, radius, radius, selectedStroke)
        }
    }

    /**
     * For example, left 100 with offsetX 20 at density 2 (pad 4) gives a local left of 76.
     */
    private fun toLocal(r: Rect, ox: Float, oy: Float) {
        tmp.set(
            r.left - ox - pad, r.top - oy - pad,
            r.right - ox + pad, r.bottom - oy + pad,
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw coordinates are screen-based, so the distance check and the callback ignore
                // where this view sits.
                downX = event.rawX; downY = event.rawY
            }
            MotionEvent.ACTION_UP -> {
                // A near-stationary press is a tap; anything farther is swallowed.
                if (hypot(event.rawX - downX, event.rawY - downY) <= slop) {
                    onTap(event.rawX.toInt(), event.rawY.toInt())
                }
            }
        }
        // Every touch is consumed, including ACTION_DOWN, which is what makes the matching
        // ACTION_UP arrive here.
        return true
    }

    companion object {
        /**
         * The pixel value is truncated: 3 dp at density 2.625 gives 7.875, so 7.
         */
        fun dp(context: Context, v: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics
            ).toInt()
    }
}
