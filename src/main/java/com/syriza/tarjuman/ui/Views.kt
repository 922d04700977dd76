package com.syriza.tarjuman.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.R as MaterialR
import com.google.android.material.button.MaterialButton
import com.syriza.tarjuman.R
import com.syriza.tarjuman.core.ScriptGuess

// The small view builders both activities lay themselves out with.

fun Context.dp(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

fun Context.vertical(padDp: Int = 0): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
}

fun Context.horizontal(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = android.view.Gravity.CENTER_VERTICAL
}

fun Context.text(s: String, sp: Float = 14f, bold: Boolean = false, muted: Boolean = false): TextView =
    TextView(this).apply {
        text = s
        textSize = sp
        setTextColor(ContextCompat.getColor(context, R.color.card_text))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        if (muted) alpha = 0.7f
    }

fun Context.button(label: String, outlined: Boolean = false, onClick: () -> Unit): MaterialButton =
    (if (outlined) MaterialButton(this, null, MaterialR.attr.materialButtonOutlinedStyle) else MaterialButton(this))
        .apply {
            text = label
            setOnClickListener { onClick() }
        }

/** A rounded panel in the card colours around [view]. */
fun Context.card(view: View): View = LinearLayout(this).apply {
    background = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat()
        setColor(ContextCompat.getColor(context, R.color.card_background))
    }
    addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
}

/** Adds [view] full width ([weight] 0) or weighted along the row, [dpTop] below the one before. */
fun LinearLayout.add(view: View, weight: Float = 0f, dpTop: Int = 0) {
    val params = if (orientation == LinearLayout.VERTICAL) {
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight)
    } else {
        // A bare View (a spacer) would take the whole row at WRAP_CONTENT, so it gets its minimum size.
        val bare = view.javaClass == View::class.java
        val width = when {
            weight > 0f -> 0
            bare -> view.minimumWidth
            else -> LinearLayout.LayoutParams.WRAP_CONTENT
        }
        LinearLayout.LayoutParams(width, if (bare) view.minimumHeight else LinearLayout.LayoutParams.WRAP_CONTENT, weight)
    }
    params.topMargin = context.dp(dpTop)
    addView(view, params)
}

/** Shows [s] right-to-left when its first strong letter is right-to-left. */
fun TextView.setDirectionalText(s: CharSequence) {
    text = s
    textDirection = if (ScriptGuess.isRtl(s)) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    textAlignment = View.TEXT_ALIGNMENT_TEXT_START
}
