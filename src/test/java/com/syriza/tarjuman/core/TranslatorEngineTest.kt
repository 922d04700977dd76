/*
 * Drives the on-device TranslatorEngine under Robolectric: line-by-line translation that keeps
 * blank lines, same-language and unsupported targets, and downloading, checking and deleting
 * language packs. Tests delete packs before they start, so each run does the download and reports
 * its status and progress messages.
 */
package com.syriza.tarjuman.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranslatorEngineTest {

    @Test fun detectsAndTranslatesLineByLineKeepingBlankLines() = runBlocking {
        TranslatorEngine.delete("fa")
        val status = mutableListOf<String>()
        val r = TranslatorEngine.translate(" hello\n \nhow are you ", "fa", onStatus = { status += it })
        // Only non-blank lines are translated, the middle line keeps its single space, and
        // whitespace around the whole text is trimmed.
        assertEquals(TranslationResult("hello\n \nhow are you", "[fa] hello\n \n[fa] how are you", "en", "fa"), r)
        // The first status names the pack being downloaded, and the last one reports the
        // translation step.
        assertTrue(status.first().startsWith("Downloading") && "Persian" in status.first())
        assertEquals("Translating…", status.last())
    }

    @Test fun sameLanguageRomanUrduUnsupportedAndBlank() = runBlocking {
        // Text already in the target language comes back trimmed and untranslated.
        assertEquals("ما هذا", TranslatorEngine.translate("ما هذا ", "ar").translated)
        // "ur-roman" is translated through the "ur" pack, as the "[ur]" prefix shows.
        assertEquals("[ur] hello", TranslatorEngine.translate("hello", "ur-roman").translated)
        val e = assertThrows(IllegalStateException::class.java) { runBlocking { TranslatorEngine.translate("hello", "xx") } }
        assertEquals("xx is not supported for translation", e.message)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { TranslatorEngine.translate(" \n ", "fa") } }
        Unit
    }

    @Test fun packsDownloadCheckAndDeleteButEnglishStays() = runBlocking {
        TranslatorEngine.delete("fa")
        TranslatorEngine.delete("ur")
        val progress = mutableListOf<Triple<Int, Int, String?>>()
        // The total is 3: "ur-roman" and "ur" share one pack and "xx" is skipped; each call gives
        // done, total and the name now loading, and the last call has null for the name.
        TranslatorEngine.download(listOf("fa", "ur-roman", "ur", "en", "xx")) { d, t, c -> progress += Triple(d, t, c) }
        assertEquals(
            listOf(Triple(0, 3, "Persian"), Triple(1, 3, "Urdu"), Triple(2, 3, "English"), Triple(3, 3, null)),
            progress,
        )
        assertTrue(TranslatorEngine.isDownloaded("ur-roman"))
        TranslatorEngine.delete("fa")
        TranslatorEngine.delete("en")
        assertFalse(TranslatorEngine.isDownloaded("fa"))
        // Deleting "en" does not remove it: it is still listed after the delete.
        assertTrue(TranslatorEngine.downloadedLanguages().containsAll(setOf("ur", "en")))
    }
}
