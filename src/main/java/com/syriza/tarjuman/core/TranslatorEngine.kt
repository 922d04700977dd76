/*
 * A singleton wraps ML Kit for on-device language detection and translation. `detect` runs the
 * identifier and hands its answer to `ScriptGuess.refine`. `translate` resolves both codes,
 * rejects unsupported ones and returns early for identical pairs. It then fetches any missing
 * models under a shared mutex, translates only the pieces `TextOps` flags and joins the results.
 * Translator clients are cached per language pair, and the model-management functions share the
 * same manager and mutex.
 */
package com.syriza.tarjuman.core

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Offline translation via Google ML Kit: Language Identification (detection)
 * and Translate (one model per language).
 */
object TranslatorEngine {

    /**
     * Identifications below 0.35 confidence come back from ML Kit as undetermined rather than as a
     * weak guess.
     */
    private val identifier by lazy {
        LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder().setConfidenceThreshold(0.35f).build()
        )
    }

    private val modelManager by lazy { RemoteModelManager.getInstance() }
    /**
     * Keyed by "src>tgt", for example "ar>en", and only touched inside `translatorFor`'s
     * synchronized block. Entries are never removed, so each pair's client is reused.
     */
    private val translators = HashMap<String, Translator>()
    /**
     * Shared by `translate` and `download` so that only one model download runs at a time.
     */
    private val downloadLock = Mutex()

    /** BCP-47 code of the detected language, or null if unknown. */
    suspend fun detect(text: String): String? {
        val mlKit = try {
            identifier.identifyLanguage(text).await()
        } catch (e: Exception) {
            null
        }
        return ScriptGuess.refine(mlKit, text)
    }

    /**
     * Translate [text] to [target]. The source is auto-detected unless
     * [source] is given. Missing language models are downloaded first and
     * progress is reported through [onStatus].
     */
    suspend fun translate(
        text: String,
        target: String,
        source: String? = null,
        onStatus: (String) -> Unit = {},
    ): TranslationResult {
        val clean = text.trim()
        require(clean.isNotEmpty()) { "Nothing to translate" }
        val tgt = Languages.offlineCode(target)
        // An explicit source takes priority over detection. If both yield null, `error` throws an
        // `IllegalStateException`.
        val src = (source?.let(Languages::offlineCode) ?: detect(clean))
            ?: error("Could not detect the language of this text")
        checkNotNull(TranslateLanguage.fromLanguageTag(src)) {
            "${Languages.nameOf(src)} is not supported for translation"
        }
        checkNotNull(TranslateLanguage.fromLanguageTag(tgt)) {
            "${Languages.nameOf(tgt)} is not supported for translation"
        }

        // For example, source "en" and target "en" return the trimmed text without loading any
        // model.
        if (src == tgt) {
            return TranslationResult(
                original = clean,
                translated = clean,
                sourceLang = src,
                targetLang = tgt,
                engine = Engine.OFFLINE,
            )
        }

        // This list only drives the status messages. The actual download below happens whether or
        // not it is empty.
        val needed = listOf(src, tgt).filterNot { isDownloaded(it) }
        if (needed.isNotEmpty()) {
            val names = needed.joinToString(" and ") { Languages.nameOf(it) }
            onStatus("Downloading $names language pack (one time, about 30 MB each)…")
        }

        val translator = translatorFor(src, tgt)
        downloadLock.withLock {
            // Default conditions put no Wi-Fi requirement on this download.
            translator.downloadModelIfNeeded(DownloadConditions.Builder().build()).await()
        }

        if (needed.isNotEmpty()) onStatus("Translating…")
        // Pieces are translated one after another. Pieces not flagged for translation pass through
        // verbatim.
        val pieces = TextOps.splitForTranslation(clean).map { (piece, needsTranslation) ->
            if (needsTranslation) translator.translate(piece).await() else piece
        }
        return TranslationResult(
            original = clean,
            translated = TextOps.join(pieces),
            sourceLang = src,
            targetLang = tgt,
            engine = Engine.OFFLINE,
        )
    }

    private fun translatorFor(src: String, tgt: String): Translator = synchronized(translators) {
        translators.getOrPut("$src>$tgt") {
            Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(TranslateLanguage.fromLanguageTag(src)!!)
                    .setTargetLanguage(TranslateLanguage.fromLanguageTag(tgt)!!)
                    .build()
            )
        }
    }

    // ── Model management ─────────────────────────────────────────────────────

    suspend fun downloadedLanguages(): Set<String> = try {
        // Any failure yields an empty set, which callers cannot tell apart from having no
        // downloaded models.
        val models = modelManager.getDownloadedModels(TranslateRemoteModel::class.java).await()
        models.map { it.language }.toSet()
    } catch (e: Exception) {
        emptySet()
    }

    suspend fun isDownloaded(code: String): Boolean {
        // Codes that ML Kit cannot translate report false instead of throwing.
        val lang = TranslateLanguage.fromLanguageTag(Languages.offlineCode(code)) ?: return false
        return try {
            modelManager.isModelDownloaded(TranslateRemoteModel.Builder(lang).build()).await()
        } catch (e: Exception) {
            false
        }
    }

    suspend fun download(
        codes: List<String>,
        wifiOnly: Boolean = false,
        onProgress: (done: Int, total: Int, current: String?) -> Unit = { _, _, _ -> },
    ) {
        // Deduplication runs after mapping, so repeated codes download once, and unsupported codes
        // are dropped silently.
        val langs = codes.mapNotNull { TranslateLanguage.fromLanguageTag(Languages.offlineCode(it)) }.distinct()
        val conditions = DownloadConditions.Builder()
            .apply { if (wifiOnly) requireWifi() }
            .build()
        // With two languages A and B, progress is reported as (0,2,A), (1,2,B) and finally
        // (2,2,null).
        langs.forEachIndexed { i, lang ->
            onProgress(i, langs.size, Languages.nameOf(lang))
            downloadLock.withLock {
                modelManager.download(TranslateRemoteModel.Builder(lang).build(), conditions).await()
            }
        }
        onProgress(langs.size, langs.size, null)
    }

    suspend fun delete(code: String) {
        // Unsupported codes return silently without deleting anything.
        val lang = TranslateLanguage.fromLanguageTag(Languages.offlineCode(code)) ?: return
        if (lang == TranslateLanguage.ENGLISH) return // the English model is never deleted
        modelManager.deleteDownloadedModel(TranslateRemoteModel.Builder(lang).build()).await()
    }
}
