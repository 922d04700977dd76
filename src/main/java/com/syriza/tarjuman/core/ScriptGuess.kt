package com.syriza.tarjuman.core

/**
 * Best-effort language guess from the characters themselves, used to check
 * a detected language against the letters of the text.
 */
object ScriptGuess {
    private val URDU_ONLY = setOf('\u06c1', '\u06c3', '\u0679', '\u0688', '\u0691', '\u06ba', '\u06d2', '\u06d3', '\u06be')
    private val PERSIAN_LETTERS = setOf('\u067e', '\u0686', '\u0698', '\u06af', '\u06a9', '\u06cc')

    fun isArabicScript(c: Char): Boolean =
        c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F || c.code in 0xFB50..0xFDFF || c.code in 0xFE70..0xFEFF

    // Right-to-left: Arabic script plus Hebrew.
    fun isRtlChar(c: Char): Boolean = isArabicScript(c) || c.code in 0x0590..0x05FF

    /** Dominant writing direction of a text: the script of its first strong character. */
    fun isRtl(text: CharSequence): Boolean {
        for (c in text) {
            if (isRtlChar(c)) return true
            if (c.isLetter()) return false
        }
        return false
    }

    /** Language code from the most frequent script, or null when no counted letters are found. */
    fun guess(text: CharSequence): String? {
        var arabic = 0; var devanagari = 0; var latin = 0; var cyrillic = 0; var hebrew = 0
        var urduHits = 0; var persianHits = 0
        for (c in text) {
            when {
                isArabicScript(c) -> { arabic++; if (c in URDU_ONLY) urduHits++; if (c in PERSIAN_LETTERS) persianHits++ }
                c.code in 0x0900..0x097F -> devanagari++
                c.code in 0x0400..0x04FF -> cyrillic++
                c.code in 0x0590..0x05FF -> hebrew++
                c in 'a'..'z' || c in 'A'..'Z' -> latin++
            }
        }
        val max = maxOf(arabic, devanagari, latin, cyrillic, hebrew)
        // No letters of any counted script: nothing to guess from.
        if (max == 0) return null
        return when (max) {
            arabic -> when { urduHits > 0 -> "ur"; persianHits > 0 -> "fa"; else -> "ar" }
            devanagari -> "hi"
            cyrillic -> "ru"
            hebrew -> "he"
            else -> "en"
        }
    }

    /** Detected language, checked against what the letters of the text show. */
    fun refine(detected: String?, text: CharSequence): String? {
        val byLetters = guess(text)
        var d = if (detected != null) Languages.normalize(detected) else null
        if (d != null && (d == "und" || Languages.find(d) == null)) d = null
        if (d == null) return byLetters
        if (d in setOf("ar", "fa", "ur") && byLetters in setOf("ar", "fa", "ur")) {
            if (byLetters == "ur") return "ur"
            if (byLetters == "fa" && d == "ar") return "fa"
        }
        return d
    }
}
