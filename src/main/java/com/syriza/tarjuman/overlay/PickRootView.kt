package com.syriza.tarjuman.overlay

import android.content.Context
import android.widget.FrameLayout

/**
 * Container for the pick overlay that exposes its on-screen origin once laid out,
 * so children can place themselves from absolute screen rects.
 */
class PickRootView(context: Context) : FrameLayout(context) {
    var offsetX = 0
        private set
    var offsetY = 0
        private set
    /** Fired after each layout pass. */
    var onLaidOut: (() -> Unit)? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val loc = IntArray(2)
        getLocationOnScreen(loc)
        offsetX = loc[0]
        offsetY = loc[1]
        // Offsets are stored before the children lay out and before onLaidOut fires, so both see
        // this pass's origin.
        super.onLayout(changed, left, top, right, bottom)
        onLaidOut?.invoke()
    }
}
