package com.syriza.tarjuman.keyboard

/**
 * One physical key on the keyboard.
 *
 * @param label  What the key shows on screen.
 * @param output The text committed when the key is tapped; defaults to the label.
 * @param type   The behavior class.
 * @param width  Relative width (1.0 = normal key).
 */
data class Key(
    val label: String,
    val output: String = label,
    val type: KeyType = KeyType.CHAR,
    val width: Float = 1f,
)
