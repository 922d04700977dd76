package com.syriza.tarjuman.core

/**
 * The result of a translation request, together with the engine that produced it.
 */
data class TranslationResult(
    val original: String,
    val translated: String,
    val sourceLang: String,
    val targetLang: String,
    val romanUrdu: String? = null,
    // Engine actually used.
    val engine: Engine = Engine.OFFLINE,
    // Name of the provider, if any.
    val provider: String? = null,
)
