/*
 * Builds a form-encoded body from the request fields and POSTs it to the configured AI server on
 * the IO dispatcher, then turns the JSON reply into an Answer. Optional fields are left out of the
 * form when null. A non-2xx status is read from the error stream and raised as ApiException.
 * Missing JSON fields become empty strings or null, and the connection is disconnected on every
 * exit.
 */
package com.syriza.tarjuman.core

import com.syriza.tarjuman.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Talks to the AI translation server at [BuildConfig.AI_SERVER_URL]: one form-encoded POST per
 * request, a JSON answer back. An error answer becomes [ApiException] with the server's message;
 * a network failure stays an IOException.
 */
object ApiClient {

    class Answer(
        val translation: String,
        val detectedLanguage: String?,
        val romanUrdu: String?,
        val provider: String?,
        val explanation: String?,
        val replies: List<ReplyIdea>,
    )

    suspend fun call(
        text: String,
        to: String,
        from: String?,
        mode: String,
        tone: Tone = Tone.CASUAL,
        chatContext: String? = null,
    ): Answer = withContext(Dispatchers.IO) {
        /**
         * listOfNotNull drops the null pairs, so with from = null and no chatContext the body
         * carries only text, to, mode and tone; each value is URL-encoded as UTF-8 and the keys
         * are sent as they stand.
         */
        val form = listOfNotNull(
            "text" to text, "to" to to, from?.let { "from" to it }, "mode" to mode, "tone" to tone.api,
            chatContext?.let { "context" to it },
        ).joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
        val conn = URL(BuildConfig.AI_SERVER_URL).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 20000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            conn.outputStream.use { it.write(form.toByteArray()) }
            // Any status from 200 to 299 counts as success; otherwise the body comes from
            // errorStream, which can be null and then leaves body null.
            val ok = conn.responseCode in 200..299
            val body = (if (ok) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
            // A missing or non-JSON body becomes an empty object, so an error status still gets
            // the "Server error" fallback message and a success gives an Answer with an empty
            // translation.
            val json = try { JSONObject(body.orEmpty()) } catch (e: Exception) { JSONObject() }
            if (!ok) throw ApiException(json.optString("error").ifEmpty { "Server error ${conn.responseCode}" })
            val replies = json.optJSONArray("replies")
            Answer(
                translation = json.optString("translation"),
                detectedLanguage = json.optString("detectedLanguage").ifEmpty { null },
                romanUrdu = json.optString("romanUrdu").ifEmpty { null },
                provider = json.optString("provider").ifEmpty { null },
                explanation = json.optString("explanation").ifEmpty { null },
                replies = (0 until (replies?.length() ?: 0)).map {
                    val r = replies!!.getJSONObject(it)
                    ReplyIdea(r.optString("text"), r.optString("meaning"))
                },
            )
        } finally {
            conn.disconnect()
        }
    }
}
