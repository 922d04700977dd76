/*
 * Checks the pure text rules of the core package with plain JUnit and no Robolectric runner:
 * script guessing and refinement of a detected language, cleaning of chat snippets, normalising,
 * ordering and searching language codes, and line splitting and replace planning. Most checks
 * compare a whole list of results at once, so one failing case shows as a full list difference.
 */
package com.syriza.tarjuman.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {

    @Test fun scriptGuessAndRefine() {
        // Latin letters give "en" even with digits beside them, while a string of only digits and
        // punctuation gives null instead of any default.
        assertEquals(
            listOf("ur", "fa", "ar", "hi", "ru", "he", "en", null),
            listOf("یہ کیا ہے", "این چیست", "ما هذا", "क्या है", "что это", "מה זה", "ok 123", "123 !?").map(ScriptGuess::guess),
        )
        assertEquals("ur", ScriptGuess.refine("fa", "یہ کیا ہے")) // Urdu letters win
        assertEquals("fa", ScriptGuess.refine("ar", "این چیست")) // Persian letters over a detected "ar"
        assertEquals("fa", ScriptGuess.refine("fa-IR", "ما هذا")) // otherwise the detection stays
        assertEquals("tr", ScriptGuess.refine("tr", "what"))
        // A detection of "und", or an unknown code such as "xx", is replaced by the script's own
        // guess: Latin gives "en" and Cyrillic gives "ru".
        assertEquals("en", ScriptGuess.refine("und", "what"))
        assertEquals("ru", ScriptGuess.refine("xx", "что"))
    }

    @Test fun messageTextCleansSnippets() {
        assertEquals("hello there", MessageText.clean(" hello\u200b \n  there "))
        assertEquals("see you soon", MessageText.clean("see you soon, 10:30 PM"))
        assertEquals("10:30", MessageText.clean("10:30"))
        // Description: status and time parts go, a sender in another script goes, a known sender always.
        assertEquals("سلام دوست", MessageText.clean("Ali، سلام دوست, Seen, 10:30", fromDescription = true))
        // With no known senders passed, a Latin name before a Latin message is kept; passing
        // setOf("Ali") removes it.
        assertEquals("Ali, hi there", MessageText.clean("Ali, hi there", true))
        assertEquals("hi there", MessageText.clean("Ali, hi there", true, setOf("Ali")))
        // A four-word prefix before the comma is kept as text, even though the rest is in another
        // script.
        assertEquals("my good old friend, سلام", MessageText.clean("my good old friend, سلام", true))
        assertTrue(listOf("Seen", "sent at 9.15 pm", "\u200b ", "خوانده شد").all(MessageText::isMetaOnly))
        assertFalse(MessageText.isMetaOnly("seen it"))
        val long = "a name much longer than thirty letters"
        // Only "Ali" comes back: it appears twice, before a Latin and an Arabic comma, while
        // "Sara" appears once and the long name, though repeated, is longer than thirty letters.
        assertEquals(setOf("Ali"), MessageText.sendersOf(listOf("Ali, hi", "Ali، سلام", "Sara, yo", "$long, x", "$long, y")))
    }

    @Test fun languagesNormalizeOrderAndFilter() {
        // Old and regional codes map to one form ("iw" to "he", "in" to "id", "nb-NO" to "no",
        // "fil" to "tl", "prs" to "fa"); a Latin-script tag and the name "Roman Urdu" both become
        // "ur-roman", and an unknown "xx-YY" keeps only "xx".
        assertEquals(
            listOf("fa", "ur-roman", "ur-roman", "he", "id", "no", "tl", "fa", "ur", "xx"),
            listOf("fa-IR", "UR_Latn", "Roman Urdu", "iw", "in", "nb-NO", "fil", "prs", "ur_PK", "xx-YY").map(Languages::normalize),
        )
        val codes = Languages.orderedWithRecents(listOf("tr", "fa-IR", "fa", "zz")).map { it.code }
        // Recents come first, normalised and merged ("fa-IR" and "fa" give one "fa"), and the
        // unknown "zz" is dropped; "ar", "ur", "ur-roman", "en" and "hi" then come ahead of "af"
        // and "sq".
        assertEquals(listOf("tr", "fa", "ar", "ur", "ur-roman", "en", "hi", "af", "sq"), codes.take(9))
        // Comparing sorted codes shows the ordered list holds the same codes as ALL, with none
        // added, lost or doubled.
        assertEquals(Languages.ALL.map { it.code }.sorted(), codes.sorted())
        val all = Languages.ordered()
        // A blank query returns the same list object, not a copy.
        assertSame(all, Languages.filter(all, "  "))
        // The query is trimmed and matched without case, so " URDU" finds both Urdu entries; a
        // native name also matches, while a regional code like "ur-pk" matches nothing.
        assertEquals(listOf("ur", "ur-roman"), Languages.filter(all, " URDU").map { it.code })
        assertEquals(listOf("ur-roman"), Languages.filter(all, "ur-roman").map { it.code })
        assertEquals(listOf("fa"), Languages.filter(all, "فارسی").map { it.code })
        assertTrue(Languages.filter(all, "ur-pk").isEmpty())
    }

    @Test fun textOpsSplitAndReplacePlan() {
        // Each line becomes its text paired with whether it needs translating; empty and
        // whitespace-only lines are kept, marked false, so they stay in place.
        assertEquals(listOf("a" to true, "" to false, " \t" to false, "b" to true), TextOps.splitForTranslation("a\n\n \t\nb"))
        // The first two numbers match the length of "abc" (2 + 1 = 3) and of "de" (2); a null
        // selection and after part count as empty, giving 2 and 0.
        assertEquals(TextOps.ReplacePlan(3, 2, "abcde", "X"), TextOps.planReplaceAll("ab", "c", "de", "X"))
        assertEquals(TextOps.ReplacePlan(2, 0, "ab", "X"), TextOps.planReplaceAll("ab", null, null, "X"))
    }
}
