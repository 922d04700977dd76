package com.syriza.tarjuman.keyboard

/**
 * Complete layout definition for one language = normal page + shifted page,
 * plus strings describing the layout itself.
 */
class KeyboardLayout(
    /** Layout identifier. */
    val id: String,
    /** Display name of the layout. */
    val name: String,
    /** English name of the layout. */
    val englishName: String,
    /** True for right-to-left layouts. */
    val rtl: Boolean,
    /** Normal key page. */
    val normal: KeyPage,
    /** Shifted key page. */
    val shifted: KeyPage,
    /** What the comma key outputs. */
    val comma: String,
    /** What the period/full-stop key outputs. */
    val period: String,
    /** Label for returning to the letters page. */
    val lettersLabel: String,
)
