package com.syriza.tarjuman.core

/**
 * Tarjume se pehle aur baad text ki kaat-chhaant: lines mein baantna,
 * wapas jorna, replace ka plan banana aur saaf karna.
 */
object TextOps {

    /**
     * Pehle lines mein baant do. Blank (khali) line ko kabhi
     * translation ke liye mat bhejo; wapas joro to usi jagah wapas khali line
     * laga do. true = is line ko translate karo, false = jyon ka tyon rakho.
     */
    fun splitForTranslation(text: String): List<Pair<String, Boolean>> =
        text.split('\n').map { line -> line to line.isNotBlank() }

    /**
     * Rejoins on '\n' only. If the pieces keep the split's order and count, blank lines return to
     * the same positions.
     */
    fun join(pieces: List<String>): String = pieces.joinToString("\n")

    /**
     * Replace ka plan: cursor se pehle aur baad kitna mitana hai, poora
     * asal text (original) aur uski jagah daalne wala text (insert).
     */
    data class ReplacePlan(
        val deleteBefore: Int,
        val deleteAfter: Int,
        val original: String,
        val insert: String,
    )

    /**
     * deleteBefore covers both the text before the cursor and the selection, so the whole field is
     * replaced. For example, before "ab", selected "c" and after "de" give 3, 2 and "abcde". A
     * null part counts as empty.
     */
    fun planReplaceAll(before: CharSequence?, selected: CharSequence?, after: CharSequence?, replacement: String): ReplacePlan {
        val b = before?.toString().orEmpty()
        val s = selected?.toString().orEmpty()
        val a = after?.toString().orEmpty()
        return ReplacePlan(
            deleteBefore = b.length + s.length,
            deleteAfter = a.length,
            original = b + s + a,
            insert = replacement,
        )
    }

    /** Text saaf karo: trim, aur teen ya zyada khali lines ko do kar do. */
    fun clean(text: CharSequence?): String =
        text?.toString().orEmpty().trim().replace(Regex("\n{3,}"), "\n\n")

    /** Kya ye text tarjuma layaq bhi hai? */
    fun isTrivial(text: CharSequence?): Boolean {
        val t = text?.toString()?.trim().orEmpty()
        if (t.isEmpty()) return true
        // Text without any letter, such as digits, punctuation or emoji only, is trivial. Letters
        // of any script count.
        return t.none { it.isLetter() }
    }

    /** Bubble ke liye chota sa jhalak. */
    fun preview(text: String, max: Int = 60): String =
        if (text.length <= max) text else text.take(max).trimEnd() + "…"
}
