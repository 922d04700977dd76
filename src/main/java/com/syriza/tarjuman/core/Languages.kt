package com.syriza.tarjuman.core

import java.util.Locale

/**
 * The full language registry + all language-selection logic.
 *
 * Codes are BCP-47-style: "fa", "ar", "ur", "en", "hi", "tr", plus the non-BCP-47 code
 * "ur-roman" for Urdu written in Latin script (e.g. "kya haal hai"). It has no offline model
 * of its own; the offline translator uses standard Urdu ("ur") for it.
 */
object Languages {

    const val DEFAULT_MINE = "ur"
    const val DEFAULT_SEND = "fa"
    const val DEFAULT_TARGET = "ur-roman"
    const val ROMAN_URDU = "ur-roman"

    /**
     * Kept in code order for lookup only. Display order comes from [ordered].
     */
    val ALL: List<Language> = listOf(
        Language("af", "Afrikaans", "Afrikaans", "af-ZA"),
        Language("ar", "Arabic", "العربية", "ar-SA", rtl = true),
        Language("be", "Belarusian", "Беларуская", "be-BY"),
        Language("bg", "Bulgarian", "Български", "bg-BG"),
        Language("bn", "Bengali", "বাংলা", "bn-BD"),
        Language("ca", "Catalan", "Català", "ca-ES"),
        Language("cs", "Czech", "Čeština", "cs-CZ"),
        Language("cy", "Welsh", "Cymraeg", "cy-GB"),
        Language("da", "Danish", "Dansk", "da-DK"),
        Language("de", "German", "Deutsch", "de-DE"),
        Language("el", "Greek", "Ελληνικά", "el-GR"),
        Language("en", "English", "English", "en-US"),
        Language("eo", "Esperanto", "Esperanto", "eo"),
        Language("es", "Spanish", "Español", "es-ES"),
        Language("et", "Estonian", "Eesti", "et-EE"),
        Language("fa", "Persian", "فارسی", "fa-IR", rtl = true),
        Language("fi", "Finnish", "Suomi", "fi-FI"),
        Language("fr", "French", "Français", "fr-FR"),
        Language("ga", "Irish", "Gaeilge", "ga-IE"),
        Language("gl", "Galician", "Galego", "gl-ES"),
        Language("gu", "Gujarati", "ગુજરાતી", "gu-IN"),
        Language("he", "Hebrew", "עברית", "he-IL", rtl = true),
        Language("hi", "Hindi", "हिन्दी", "hi-IN"),
        Language("hr", "Croatian", "Hrvatski", "hr-HR"),
        Language("ht", "Haitian Creole", "Kreyòl ayisyen", "ht-HT"),
        Language("hu", "Hungarian", "Magyar", "hu-HU"),
        Language("id", "Indonesian", "Bahasa Indonesia", "id-ID"),
        Language("is", "Icelandic", "Íslenska", "is-IS"),
        Language("it", "Italian", "Italiano", "it-IT"),
        Language("ja", "Japanese", "日本語", "ja-JP"),
        Language("ka", "Georgian", "ქართული", "ka-GE"),
        Language("kn", "Kannada", "ಕನ್ನಡ", "kn-IN"),
        Language("ko", "Korean", "한국어", "ko-KR"),
        Language("lt", "Lithuanian", "Lietuvių", "lt-LT"),
        Language("lv", "Latvian", "Latviešu", "lv-LV"),
        Language("mk", "Macedonian", "Македонски", "mk-MK"),
        Language("mr", "Marathi", "मराठी", "mr-IN"),
        Language("ms", "Malay", "Bahasa Melayu", "ms-MY"),
        Language("mt", "Maltese", "Malti", "mt-MT"),
        Language("nl", "Dutch", "Nederlands", "nl-NL"),
        Language("no", "Norwegian", "Norsk", "nb-NO"),
        Language("pl", "Polish", "Polski", "pl-PL"),
        Language("pt", "Portuguese", "Português", "pt-BR"),
        Language("ro", "Romanian", "Română", "ro-RO"),
        Language("ru", "Russian", "Русский", "ru-RU"),
        Language("sk", "Slovak", "Slovenčina", "sk-SK"),
        Language("sl", "Slovenian", "Slovenščina", "sl-SI"),
        Language("sq", "Albanian", "Shqip", "sq-AL"),
        Language("sv", "Swedish", "Svenska", "sv-SE"),
        Language("sw", "Swahili", "Kiswahili", "sw-KE"),
        Language("ta", "Tamil", "தமிழ்", "ta-IN"),
        Language("te", "Telugu", "తెలుగు", "te-IN"),
        Language("th", "Thai", "ไทย", "th-TH"),
        Language("tl", "Tagalog", "Tagalog", "fil-PH"), // ISO 639-1 "tl" ↔ fil-PH locale
        Language("tr", "Turkish", "Türkçe", "tr-TR"),
        Language("uk", "Ukrainian", "Українська", "uk-UA"),
        Language("ur", "Urdu", "اردو", "ur-PK", rtl = true),
        Language(ROMAN_URDU, "Roman Urdu", "Roman Urdu", "ur-PK"),
        Language("vi", "Vietnamese", "Tiếng Việt", "vi-VN"),
        Language("zh", "Chinese", "中文", "zh-CN"),
    )

    private val byCode: Map<String, Language> = ALL.associateBy { it.code }

    /**
     * Lookup goes through normalize, so "fa-IR", "in" and "ur_latn" all resolve. A null code
     * returns null without normalizing.
     */
    fun find(code: String?): Language? = code?.let { byCode[normalize(it)] }

    /** Falls back to English for unknown or null codes. */
    fun get(code: String?): Language = find(code) ?: byCode.getValue("en")

    /**
     * An unknown code is shown as given rather than falling back to English. Only null becomes
     * "Unknown".
     */
    fun nameOf(code: String?): String = find(code)?.englishName ?: (code ?: "Unknown")

    /** Canonical form of a stored/legacy code. */
    fun normalize(tag: String): String {
        // Lowercasing and turning '_' into '-' lets Java/Android-style tags such as "ur_PK" or
        // "UR-Latn" match the same codes as "ur-pk".
        val t = tag.trim().lowercase().replace('_', '-')
        // This check must run before the region subtag is dropped, or "ur-latn" and "ur-roman"
        // would collapse to plain "ur".
        when (t) {
            "ur-latn", "roman urdu", "roman-urdu", "ur-roman" -> return ROMAN_URDU
        }
        // Drop a region subtag (e.g. "fa-IR" -> "fa"); Roman Urdu variants are handled above.
        val base = t.substringBefore('-')
        // Maps legacy or alternate ISO codes onto registry codes, e.g. "nb-NO" -> "nb" -> "no" and
        // "iw" -> "he". Any other base is returned as is, even if it is not in ALL.
        return when (base) {
            "iw" -> "he"
            "in" -> "id"
            "nb", "nn" -> "no"
            "fil" -> "tl"
            "prs" -> "fa" // Dari is treated as Persian
            else -> base
        }
    }

    /**
     * The code to use when talking to the offline translator.
     * Roman Urdu has no model of its own and maps to standard Urdu.
     */
    fun offlineCode(code: String): String {
        val c = normalize(code)
        // Roman Urdu text is sent to the Urdu model, so translations come back in Urdu script.
        return if (c == ROMAN_URDU) "ur" else c
    }

    /** TTS/STT locale — Roman Urdu is spoken with an Indian-English voice. */
    fun ttsLocale(code: String): Locale =
        if (normalize(code) == ROMAN_URDU) Locale.forLanguageTag("en-IN") else get(code).locale

    fun isRtl(code: String?): Boolean = find(code)?.rtl == true

    // --- Ordering / picker logic -----------------------------------------------------------

    /** Shown before the rest, in this order. Everything else follows alphabetically by
     *  English name. */
    val PINNED = listOf("fa", "ar", "ur", ROMAN_URDU, "en", "hi", "tr")

    /** Unique codes to pre-fetch for offline use.
     *  Roman Urdu shares the ur model (see offlineCode). */
    val PREFETCH = listOf("ur", "fa", "ar", "en")

    fun ordered(all: List<Language> = ALL): List<Language> {
        // The result follows PINNED order, not the order of [all]. Pinned codes missing from [all]
        // are skipped.
        val head = PINNED.mapNotNull { code -> all.firstOrNull { it.code == code } }
        val tail = all.filter { it.code !in PINNED }.sortedBy { it.englishName }
        return head + tail
    }

    /** Recents first (in the given order), then the stable [ordered] list minus those already shown. */
    fun orderedWithRecents(recents: List<String>, all: List<Language> = ALL): List<Language> {
        // Recents are normalized and de-duplicated before lookup, so ["fa-IR", "fa"] yields one
        // Persian entry. Codes not in [all] are dropped.
        val recentLangs = recents.map { normalize(it) }.distinct()
            .mapNotNull { code -> all.firstOrNull { it.code == code } }
        // Built from ordered(all), so the pinned languages still lead whatever follows the
        // recents.
        val rest = ordered(all).filter { it !in recentLangs }
        return recentLangs + rest
    }

    /** Picker search. Blank/whitespace query returns [list] unchanged. Matches an exact code,
     *  or a case-insensitive substring of the English name or the native name. */
    fun filter(list: List<Language>, query: String): List<Language> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return list
        return list.filter {
            // The code match is exact against the trimmed, lowercased query, so "ur-roman" finds
            // Roman Urdu but "ur-pk" finds nothing by code.
            it.code == q ||
                it.englishName.lowercase().contains(q) ||
                it.nativeName.lowercase().contains(q)
        }
    }

    /** Push a language to the front of the recents list, de-duplicated and capped at [max]. */
    fun pushRecent(recents: List<String>, code: String, max: Int = 6): List<String> =
        (listOf(code) + recents.filter { it != code }).take(max)
}
