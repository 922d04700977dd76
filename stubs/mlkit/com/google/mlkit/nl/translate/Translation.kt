// Stand-in for ML Kit Translate, which is not served here. A translator needs both of its models
// downloaded (see RemoteModelManager) and marks each text with its target code: "[fa] hello".
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

object TranslateLanguage {
    const val ENGLISH = "en"
    private val CODES = setOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
        "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
        "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
        "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh",
    )

    @JvmStatic fun fromLanguageTag(tag: String): String? = tag.takeIf { it in CODES }
}

data class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = TranslateLanguage.ENGLISH
        private var target = TranslateLanguage.ENGLISH
        fun setSourceLanguage(code: String) = apply { source = code }
        fun setTargetLanguage(code: String) = apply { target = code }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) {
    private val manager = RemoteModelManager.getInstance()
    private val models = listOf(options.source, options.target).map { TranslateRemoteModel.Builder(it).build() }

    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
        models.forEach { manager.download(it, conditions) }
        return Tasks.forResult(null)
    }

    fun translate(text: String): Task<String> =
        if (models.all { it.language in manager.downloaded }) Tasks.forResult("[${options.target}] $text")
        else Tasks.forException(IllegalStateException("Language model not downloaded"))
}

object Translation {
    @JvmStatic fun getClient(options: TranslatorOptions) = Translator(options)
}
