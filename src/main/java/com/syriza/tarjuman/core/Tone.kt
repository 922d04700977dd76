/*
 * Maps each reply tone to its API string.
 */
package com.syriza.tarjuman.core

/** Jawab ka andaaz. */
enum class Tone(val api: String) {
    CASUAL("casual"),
    POLITE("polite"),
    FORMAL("formal");

    companion object {
        /**
         * Null or unmatched strings fall back to CASUAL.
         */
        fun from(value: String?): Tone = entries.firstOrNull { it.api == value } ?: CASUAL
    }
}
