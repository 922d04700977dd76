package com.syriza.tarjuman.overlay

import android.graphics.Rect

/** One piece of text discovered on screen, with where it is and where it came from. */
data class ScreenText(
    val text: String,
    val rect: Rect,
    /** Came from the content description rather than the drawn text. */
    val fromDescription: Boolean = false,
)
