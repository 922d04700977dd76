/*
 * Routes text to the AI service through ApiClient and adapts its answers. translate tries the AI
 * twice, 1.2 seconds apart, and only then falls back to the on-device TranslatorEngine. explain
 * and replies use the AI alone and turn any non-ApiException failure into an ApiException carrying
 * a readable message.
 */
package com.syriza.tarjuman.core

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object SmartTranslator {

    /** Pehle AI, fallback phone. */
    suspend fun translate(
        context: Context,
        text: String,
        to: String,
        from: String? = null,
        tone: Tone = Tone.CASUAL,
        chatContext: String? = null,
        onStatus: (String) -> Unit = {},
    ): TranslationResult {
        val clean = text.trim()
        // Whitespace-only input is rejected before any network call, e.g. "  \n" trims to "" and
        // throws.
        if (clean.isEmpty()) throw IllegalArgumentException("Tarjume ke liye kuch likha nahi")

        // A success returns straight out of translate. A failure on attempt 0 waits 1200 ms, and a
        // failure on attempt 1 reports a status and leaves the loop for the fallback.
        repeat(2) { attempt ->
            try {
                val ai = ApiClient.call(clean, to, from, "translate", tone, chatContext)
                // The source language is the AI-detected one, then the caller's from, then "auto".
                return TranslationResult(
                    original = clean,
                    translated = ai.translation,
                    sourceLang = ai.detectedLanguage ?: from ?: "auto",
                    targetLang = to,
                    romanUrdu = ai.romanUrdu,
                    engine = Engine.AI,
                    provider = ai.provider,
                )
            } catch (e: CancellationException) {
                // Cancel hone par aage rethrow karo
                throw e
            } catch (e: Exception) {
                // Pehli bar fail hua to thoda ruk kar dobara try
                if (attempt == 0) delay(1200)
                else {
                    // Dono AI try fail — phone wala tarjuma
                    onStatus("Internet nahi mila, phone wala tarjuma (kam sahi)…")
                }
            }
        }
        // This is reached only after both AI attempts have thrown.
        return TranslatorEngine.translate(clean, to, from, onStatus)
    }

    /** "Kya maamla hai?" — sirf AI, asaan Roman Urdu. */
    suspend fun explain(context: Context, text: String, to: String = Languages.ROMAN_URDU, from: String? = null): String {
        return try {
            val ai = ApiClient.call(text.trim(), to, from, "explain")
            // If the API gives no explanation, a generic sentence wrapping the translation is used
            // instead.
            ai.explanation ?: "Is message mein koi khaas baat nahi, seedha matlab hai: ${ai.translation}"
        } catch (e: ApiException) {
            // An ApiException keeps its own message, and other errors get the internet-needed
            // message.
            throw e
        } catch (e: Exception) {
            throw ApiException("Samjhane ke liye internet chahiye")
        }
    }

    /** Jawab likhne ke idaze. */
    suspend fun replies(context: Context, text: String, chatLang: String, tone: Tone = Tone.CASUAL, chatContext: String? = null): List<ReplyIdea> {
        val ai = try {
            ApiClient.call(text.trim(), chatLang, null, "replies", tone, chatContext)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("Jawab ke liye internet chahiye")
        }
        // An empty suggestion list counts as a failure rather than a result.
        if (ai.replies.isEmpty()) throw ApiException("Jawab nahi ban sake, dobara try karo")
        return ai.replies
    }
}
