package com.syriza.tarjuman.core

/** Cleans message snippets down to the typed text. */
object MessageText {
    // A time on its own, optionally after a status word, so a message that only
    // ends in a time is kept.
    private val TIME = Regex(
        """^(?:(?:sent|received|edited|today|yesterday)\s*(?:at\s*)?)?\d{1,2}[:.]\d{2}(?:\s?[ap]\.?m\.?)?$""", RegexOption.IGNORE_CASE
    )
    private val STATUS = setOf(
        "seen", "read", "delivered", "sent", "received", "edited", "forwarded",
        "pinned", "unread", "sending", "failed",
        "message", "photo", "video", "voice message", "sticker", "you",
        // Persian "read" and "sent" status labels
        "\u062e\u0648\u0627\u0646\u062f\u0647 \u0634\u062f", "\u0627\u0631\u0633\u0627\u0644 \u0634\u062f",
    )
    private val SPACERS = Regex("[\u200b\u200e\u200f\u2060\ufeff\u00a0\u2007\u202f\u2800]+")

    fun isMetaOnly(text: String): Boolean {
        val t = text.replace(SPACERS, " ").trim().lowercase()
        return t.isEmpty() || TIME.matches(t) || t in STATUS
    }

    /**
     * Clean a snippet down to the typed message.
     * [fromDescription] is true when the text came from a row's content
     * description, which can carry the sender inline; [senders] are names
     * already known to be senders.
     */
    fun clean(raw: String, fromDescription: Boolean = false, senders: Set<String> = emptySet()): String {
        var text = raw.replace(SPACERS, " ").replace(Regex("\\s+"), " ").trim()
        if (text.isEmpty()) return text
        if (fromDescription) {
            val parts = text.split(Regex("[,\u060c]")).map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
            parts.removeAll { isMetaOnly(it) }
            if (parts.size >= 2 && looksLikeSender(parts[0], parts.drop(1).joinToString(", "), senders)) parts.removeAt(0)
            text = parts.joinToString(", ")
        }
        // Drop a trailing time, unless nothing else would be left.
        return text.replace(TRAILING_TIME, "").trim().ifEmpty { text }
    }

    private val TRAILING_TIME = Regex(
        """[\s,]+(?:(?:sent|received|edited|today|yesterday)\s*(?:at\s*)?)?\d{1,2}[:.]\d{2}(?:\s?[ap]\.?m\.?)?$""", RegexOption.IGNORE_CASE
    )

    // A known sender always counts. Otherwise the first part must be short, carry no
    // sentence punctuation, and be written in a different script than the rest.
    internal fun looksLikeSender(first: String, rest: String, senders: Set<String>): Boolean {
        if (first in senders) return true
        if (first.split(' ').size > 3 || first.length > 30) return false
        if (first.any { it == '?' || it == '!' || it == '.' }) return false
        val firstArabicScript = first.contains(ARABIC_SCRIPT)
        val restArabicScript = rest.contains(ARABIC_SCRIPT)
        return firstArabicScript != restArabicScript
    }

    private val ARABIC_SCRIPT = Regex("[\u0600-\u06ff\u0750-\u077f\ufb50-\ufdff\ufe70-\ufeff]")

    /**
     * Names that lead at least two of the descriptions and are at most 30
     * characters long are taken as senders.
     */
    fun sendersOf(descriptions: List<String>): Set<String> =
        descriptions.mapNotNull { it.split(Regex("[,\u060c]")).firstOrNull()?.trim()?.takeIf(String::isNotEmpty) }
            .groupingBy { it }.eachCount()
            .filter { it.value >= 2 && it.key.length <= 30 }.keys
}
