/*
 * Runs SmartTranslator under Robolectric against the local AI server that TestAi starts on the
 * configured port. The tests cover a full result from the AI path, the offline fallback when the
 * server is stopped, and how explain and replies report server errors and a missing network. Tests
 * that stop the server restart it in finally, so later tests find it running.
 */
package com.syriza.tarjuman.core

import android.content.Context
import com.syriza.tarjuman.TestAi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmartTranslatorTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs a suspend call that must throw ApiException and returns its message, so tests can
     * compare the text the user would see.
     */
    private fun apiError(block: suspend () -> Any): String? =
        assertThrows(ApiException::class.java) { runBlocking { block() } }.message

    @Test fun translatesThroughAiServer() = runBlocking {
        TestAi.start()
        val r = SmartTranslator.translate(ctx, " hello friend ", "ur")
        // The input is trimmed and its source detected as "en"; the AI path also fills a second
        // "ur-roman" rendering plus the engine and the name "stub-ai".
        assertEquals(
            TranslationResult("hello friend", "[ur] hello friend", "en", "ur", "[ur-roman] hello friend", Engine.AI, "stub-ai"),
            r,
        )
        // A given from code is kept as the source instead of a detected one.
        assertEquals("tr", SmartTranslator.translate(ctx, "hello", "fa", from = "tr").sourceLang)
    }

    @Test fun fallsBackOfflineWhenServerIsDown() = runBlocking {
        TestAi.stop()
        try {
            val status = mutableListOf<String>()
            // With the server down, translate does not throw: it reports a status message first
            // and returns the offline engine's result.
            val r = SmartTranslator.translate(ctx, "hello", "fa", onStatus = { status += it })
            assertEquals("[fa] hello", r.translated)
            assertEquals(Engine.OFFLINE, r.engine)
            assertTrue(status.first().startsWith("Internet nahi mila"))
        } finally {
            TestAi.start()
        }
    }

    @Test fun explainAndRepliesCarryServerErrorsAndNeedTheNetwork() = runBlocking {
        TestAi.start()
        assertTrue(SmartTranslator.explain(ctx, "hi there", "en").startsWith("\"hi there\" is a message of 2 words"))
        val ideas = SmartTranslator.replies(ctx, "salam", "fa", Tone.FORMAL)
        assertEquals("[fa] Thank you for your message: salam", ideas.first().text)
        // A blank target reaches the server and its error text comes back in the ApiException,
        // while a blank text fails earlier with IllegalArgumentException.
        assertEquals("No target language given", apiError { SmartTranslator.explain(ctx, "hi", " ") })
        assertThrows(IllegalArgumentException::class.java) { runBlocking { SmartTranslator.translate(ctx, " ", "fa") } }
        TestAi.stop()
        try {
            // Unlike translate, explain and replies have no offline path and fail with their own
            // messages.
            assertEquals("Samjhane ke liye internet chahiye", apiError { SmartTranslator.explain(ctx, "hi") })
            assertEquals("Jawab ke liye internet chahiye", apiError { SmartTranslator.replies(ctx, "hi", "fa") })
        } finally {
            TestAi.start()
        }
    }
}
