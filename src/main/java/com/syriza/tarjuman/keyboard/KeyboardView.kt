package com.syriza.tarjuman.keyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.syriza.tarjuman.R

/**
 * Custom-drawn keyboard surface.
 *
 * Key bounds are precomputed at layout time ([layoutKeys]), and touch
 * coordinates are resolved to a key with one [boxAt] lookup. One pointer owns
 * the press at a time; a second finger coming down delivers the held key and
 * takes over.
 *
 * Also provides:
 *  - Sliding across character keys moves the press to the key under the finger.
 *  - Press haptics on every key.
 *  - Hold-to-repeat for backspace and a long-press action for the globe key.
 */
class KeyboardView(context: Context) : View(context) {

    interface Listener {
        fun onKey(key: Key)

        /** Long-press on a key. Return true to consume (suppresses the tap action). */
        fun onLongPress(key: Key): Boolean
    }

    var listener: Listener? = null

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics,
    )

    private val landscape =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** Row height; shorter in landscape. */
    private val rowPitch = dp(if (landscape) 42f else 54f)
    private val gap = dp(4f)
    private val padV = dp(4f)
    private val padH = dp(2f)
    private val radius = dp(6f)

    private val colorKey = ContextCompat.getColor(context, R.color.kb_key)
    private val colorSpecial = ContextCompat.getColor(context, R.color.kb_key_special)
    private val colorPressed = ContextCompat.getColor(context, R.color.kb_key_pressed)
    private val colorText = ContextCompat.getColor(context, R.color.kb_text)
    private val colorTextDim = ContextCompat.getColor(context, R.color.kb_text_dim)
    private val colorBrand = ContextCompat.getColor(context, R.color.brand)
    private val colorAccent = ContextCompat.getColor(context, R.color.accent)

    /** For text drawn on accent fills. */
    private val colorBackground = ContextCompat.getColor(context, R.color.kb_background)

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** Drawn on the shift key; setting it redraws the view. */
    var shiftState: ShiftState = ShiftState.OFF
        set(value) {
            field = value
            invalidate()
        }

    var hapticsEnabled = true

    private class KeyBox(val key: Key, val rect: RectF) {
        var textSize = 0f
    }

    /** Flat list of key bounds for the current rows; rebuilt on [setRows] and size change. */
    private val boxes = ArrayList<KeyBox>()
    private var rows: List<List<Key>> = emptyList()

    /** Height of [ROWS] rows plus the vertical padding. */
    fun desiredHeight(): Int = (ROWS * rowPitch + 2 * padV).toInt()

    /** Swaps the layout and restacks the keys over the new layout's geometry. */
    fun setRows(newRows: List<List<Key>>) {
        // Carry the press across when a key of the same type sits at the same
        // index in the new layout, so the following ACTION_UP still delivers it.
        val holding = pressedBox?.let { boxes.indexOf(it) } ?: -1
        // The index and held key must be read before layoutKeys clears boxes. The old KeyBox is
        // never reused, because onDraw finds the pressed key by identity within the new list.
        val heldKey = pressedBox?.key
        rows = newRows
        layoutKeys()
        // The index counts across rows, so the press carries over whenever the new layout has a
        // key of the same type at the same flat position, even if its label differs.
        pressedBox = if (holding in boxes.indices && boxes[holding].key.type == heldKey?.type) {
            boxes[holding]
        } else null
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutKeys()
    }

    /**
     * Centers every row so a short letter row is flanked by blank space, while
     * the widest letter row fills the width edge to edge. All letter rows share
     * one scale — the widest letter row decides — so keys stay uniform; the
     * bottom row instead stretches to fill the width exactly.
     */
    private fun layoutKeys() {
        boxes.clear()
        val contentWidth = width - 2 * padH
        // Width is zero before the first layout pass, and onSizeChanged rebuilds the boxes once a
        // real size is known.
        if (contentWidth <= 0f || rows.isEmpty()) return
        // The bottom function row fills the width; the letter rows share
        // one scale so keys stay uniform.
        val maxLetterUnits = rows.dropLast(1).maxOfOrNull { row -> row.sumOf { it.width.toDouble() } }?.toFloat() ?: 10f

        // With a single row, dropLast leaves no letter rows and the scale falls back to 10 units.
        // Only the bottom row uses its own scale.
        rows.forEachIndexed { rowIndex, row ->
            val isBottomRow = rowIndex == rows.lastIndex
            val rowUnits = row.sumOf { it.width.toDouble() }.toFloat()
            // A row with no total width is skipped to avoid dividing by zero, but the rows below
            // still sit at rowIndex * rowPitch, leaving a blank band.
            if (rowUnits <= 0f) return@forEachIndexed
            val unitWidth = if (isBottomRow) {
                contentWidth / rowUnits
            } else {
                contentWidth / maxLetterUnits.coerceAtLeast(rowUnits)
            }
            // A narrower row is centered. For example, with 360px of content and a 10-unit widest
            // row, a 9-unit row is 324px wide with 18px on each side.
            var x = padH + (contentWidth - unitWidth * rowUnits) / 2f
            val top = padV + rowIndex * rowPitch
            for (key in row) {
                val w = key.width * unitWidth
                // Each key gives up half the gap on every side, so neighbours sit a full gap
                // apart. boxAt adds that half back, so the gaps still hit a key.
                val rect = RectF(
                    x + gap / 2, top + gap / 2,
                    x + w - gap / 2, top + rowPitch - gap / 2,
                )
                val box = KeyBox(key, rect)
                // Pre-fit the text size once per relayout so drawing can stay
                // allocation-free instead of re-measuring every frame.
                box.textSize = fitTextSize(key, rect.width())
                boxes.add(box)
                x += w
            }
        }
    }

    /**
     * The label text size for [key] in a key of [keyWidth].
     *
     * The base size depends on the key type and on whether the label has at most
     * two code points; it then shrinks in 10% steps while the label is wider than
     * the key minus a small margin, stopping once it reaches about 8sp.
     */
    private fun fitTextSize(key: Key, keyWidth: Float): Float {
        val text = key.label
        // This counts code points, so a surrogate pair counts as one character.
        val singleLine = Character.codePointCount(text, 0, text.length) <= 2
        val base = when {
            key.type == KeyType.SPACE -> sp(13f)
            key.type == KeyType.CHAR && singleLine -> sp(22f)
            singleLine -> sp(20f)
            else -> sp(14f)
        }
        val maxWidth = keyWidth - dp(6f)
        var s = base
        textPaint.textSize = s
        // The size shrinks geometrically, so the loop always ends. The result can land just under
        // 8sp, for example 8.5sp becomes 7.65sp.
        while (s > sp(8f) && textPaint.measureText(text) > maxWidth) {
            s *= 0.9f
            textPaint.textSize = s
        }
        return s
    }

    // region drawing

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (box in boxes) {
            val key = box.key
            // This is an identity check, so pressedBox must be a box from the current list.
            val isPressed = box === pressedBox
            keyPaint.color = when {
                isPressed -> colorPressed
                key.type == KeyType.ENTER -> colorBrand
                key.type == KeyType.SHIFT && shiftState == ShiftState.LOCK -> colorAccent
                key.type == KeyType.SHIFT && shiftState == ShiftState.ONCE -> colorPressed
                // Character and space keys share the plain fill; other keys get the special fill.
                else -> if (key.type == KeyType.CHAR || key.type == KeyType.SPACE) colorKey else colorSpecial
            }
            canvas.drawRoundRect(box.rect, radius, radius, keyPaint)

            val label = if (key.type == KeyType.SHIFT) shiftLabel() else key.label
            // Size precomputed (and shrink-to-fit) in layoutKeys — draw only.
            textPaint.textSize = box.textSize
            textPaint.color = when {
                key.type == KeyType.SPACE -> colorTextDim
                // A locked shift has an accent fill and uses the background colour for contrast.
                // While pressed, the fill becomes colorPressed, so the normal text colour is used.
                key.type == KeyType.SHIFT && shiftState == ShiftState.LOCK && !isPressed -> colorBackground
                key.type == KeyType.SHIFT && shiftState == ShiftState.ONCE -> colorAccent
                else -> colorText
            }
            // Vertically center the text on the key.
            val textY = box.rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(label, box.rect.centerX(), textY, textPaint)
        }
    }

    private fun shiftLabel(): String = when (shiftState) {
        // ⇧ = off, ⬆ = one-shot, ⇪ = locked.
        ShiftState.OFF -> "⇧"
        ShiftState.ONCE -> "⬆"
        ShiftState.LOCK -> "⇪"
    }

    // endregion

    // region touch

    /**
     * The key under a point: the one whose bounds, widened by half the gap,
     * contain it, else the one whose center is nearest.
     */
    private fun boxAt(x: Float, y: Float): KeyBox? {
        val slack = gap / 2f
        // The widened bounds of neighbouring keys meet exactly, so a point on a shared edge goes
        // to the earlier key.
        boxes.firstOrNull {
            x >= it.rect.left - slack && x <= it.rect.right + slack &&
                y >= it.rect.top - slack && y <= it.rect.bottom + slack
        }?.let { return it }
        // This returns null only when no boxes exist. Touches in the padding go to the nearest
        // key.
        return boxes.minByOrNull {
            val dx = it.rect.centerX() - x
            val dy = it.rect.centerY() - y
            dx * dx + dy * dy
        }
    }

    /** The pointer that owns the current press. */
    private var activePointerId = -1

    private var pressedBox: KeyBox? = null
    private var longPressFired = false

    /** Backspace hold-to-repeat: fires after [REPEAT_START_MS], then every [REPEAT_INTERVAL_MS]. */
    private val repeatHandler = Handler(Looper.getMainLooper())
    private val repeatRunnable = object : Runnable {
        override fun run() {
            // If the press has ended or moved off backspace, the runnable stops and does not
            // re-post itself.
            val box = pressedBox ?: return
            if (box.key.type != KeyType.BACKSPACE) return
            listener?.onKey(box.key)
            repeatHandler.postDelayed(this, REPEAT_INTERVAL_MS)
        }
    }

    private val longPressRunnable = Runnable {
        val box = pressedBox ?: return@Runnable
        if (listener?.onLongPress(box.key) == true) {
            longPressFired = true
            // Clearing the press stops release from delivering a tap. longPressFired covers the
            // same case.
            pressedBox = null // suppress the tap-on-up
            invalidate()
        }
    }

    private fun press(pointerId: Int, x: Float, y: Float) {
        // If no keys are laid out, activePointerId stays -1, and later MOVE and UP events are
        // ignored.
        val box = boxAt(x, y) ?: return // no keys laid out
        activePointerId = pointerId
        pressedBox = box
        longPressFired = false
        if (hapticsEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        invalidate()
        when (box.key.type) {
            // Backspace fires immediately, then repeats while held.
            KeyType.BACKSPACE -> {
                // Backspace is delivered on down and repeats while held. Release skips backspace
                // so the key is not deleted twice.
                listener?.onKey(box.key)
                repeatHandler.postDelayed(repeatRunnable, REPEAT_START_MS)
            }
            // The globe key gets a long-press action after LONG_PRESS_MS.
            KeyType.GLOBE -> repeatHandler.postDelayed(longPressRunnable, LONG_PRESS_MS)
            else -> Unit
        }
    }

    /**
     * Follow the finger across character keys. A press on any other key type
     * stays on that key, and sliding never moves a press onto a non-character key.
     */
    private fun moveTo(x: Float, y: Float) {
        val current = pressedBox ?: return
        if (current.key.type != KeyType.CHAR) return
        val over = boxAt(x, y) ?: return
        if (over !== current && over.key.type == KeyType.CHAR) {
            pressedBox = over
            invalidate()
        }
    }

    private fun release(deliver: Boolean) {
        // Pending repeat and long-press callbacks are cancelled first, so neither can fire after
        // the press ends.
        repeatHandler.removeCallbacks(repeatRunnable)
        repeatHandler.removeCallbacks(longPressRunnable)
        val box = pressedBox
        pressedBox = null
        activePointerId = -1
        invalidate()
        // Delivery happens after the state is cleared. A listener that calls setRows therefore
        // sees no press to carry over.
        if (deliver && box != null && box.key.type != KeyType.BACKSPACE && !longPressFired) {
            listener?.onKey(box.key)
        }
        longPressFired = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Defensive: if a stray DOWN arrives while a press is already held
            // (a missed UP would otherwise strand it), release it first.
            MotionEvent.ACTION_DOWN -> {
                release(deliver = false)
                press(event.getPointerId(0), event.x, event.y)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                release(deliver = true) // fire the earlier finger's key immediately
                val i = event.actionIndex
                press(event.getPointerId(i), event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                // This returns -1 when there is no active pointer or it has left the event; those
                // moves are ignored.
                val idx = event.findPointerIndex(activePointerId)
                if (idx >= 0) moveTo(event.getX(idx), event.getY(idx))
            }
            MotionEvent.ACTION_UP -> {
                // After a second finger takes over, lifting the first finger is ignored. Only the
                // owning pointer releases the press.
                if (event.getPointerId(event.actionIndex) == activePointerId) release(deliver = true)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == activePointerId) release(deliver = true)
            }
            // A cancelled gesture never delivers a key.
            MotionEvent.ACTION_CANCEL -> release(deliver = false)
        }
        // Returning true claims the whole gesture, so the view receives the MOVE and UP events
        // that follow.
        return true
    }

    // endregion

    override fun onDetachedFromWindow() {
        // Pending callbacks are removed so none of them runs after the view is detached.
        repeatHandler.removeCallbacks(repeatRunnable)
        repeatHandler.removeCallbacks(longPressRunnable)
        pressedBox = null
        super.onDetachedFromWindow()
    }

    init {
        isHapticFeedbackEnabled = true // per-view opt-in to haptic feedback
    }

    private companion object {
        /**
         * The first repeat comes 400ms after the initial delete, then one every 50ms, which is
         * about 20 deletes per second.
         */
        const val REPEAT_START_MS = 400L
        const val REPEAT_INTERVAL_MS = 50L
        const val LONG_PRESS_MS = 450L
        /**
         * desiredHeight uses a fixed row count. In portrait this gives 4 × 54dp + 8dp = 224dp,
         * whatever rows are set.
         */
        const val ROWS = 4
    }
}
