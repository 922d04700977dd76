package com.syriza.tarjuman.core

import java.util.Locale

/** One entry of [Languages.ALL]. [localeTag] is the BCP-47 tag used for speech. */
data class Language(
    val code: String,
    val englishName: String,
    val nativeName: String,
    val localeTag: String,
    val rtl: Boolean = false,
) {
    val locale: Locale get() = Locale.forLanguageTag(localeTag)

    /** Button and picker text: the English name, then the native one when it differs. */
    val label: String get() = if (nativeName == englishName) englishName else "$englishName · $nativeName"
}
