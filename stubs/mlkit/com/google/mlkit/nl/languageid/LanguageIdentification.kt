// Stand-in for ML Kit Language Identification, which is not served here: it answers "und"
// (undetermined) for every text, so the app's own script guess decides.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(value: Float) = apply { threshold = value }
        fun build() = LanguageIdentificationOptions(threshold)
    }
}

class LanguageIdentifier internal constructor(val options: LanguageIdentificationOptions) {
    fun identifyLanguage(text: String): Task<String> = Tasks.forResult("und")
}

object LanguageIdentification {
    @JvmStatic fun getClient(options: LanguageIdentificationOptions) = LanguageIdentifier(options)
}
