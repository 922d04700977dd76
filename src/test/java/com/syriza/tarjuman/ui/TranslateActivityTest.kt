/*
 * Launches TranslateActivity with each kind of request it serves (a process-text selection, a
 * share, a clipboard request, plain text) and checks the panel's result, copy, replace, language
 * change and empty-text messages. Most tests start TestAi and wait with waitFor until the
 * bracket-prefixed translation shows, then press buttons found by their text. newIntent reuses the
 * live activity, so a second request can be checked against what the first one left on screen. Two
 * tests pin screen qualifiers so pixel sizes are fixed.
 */
package com.syriza.tarjuman.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import com.syriza.tarjuman.TestAi
import com.syriza.tarjuman.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TranslateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The system clipboard, the same one the activity's Copy is expected to write to.
     */
    private val clipboard = app.getSystemService(ClipboardManager::class.java)!!

    /**
     * setup() brings the activity to resumed and visible with the given request intent.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(TranslateActivity::class.java, intent).setup()

    @Test
    fun processTextFromAnEditableFieldReturnsTheTranslation() {
        TestAi.start()
        // EXTRA_PROCESS_TEXT_READONLY false marks the selection as editable; the share test below
        // expects Replace to be hidden when no such request is made.
        val activity = launch(
            Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "hello")
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false),
        ).get()
        val root = activity.window.decorView
        waitFor { root.find("English → Roman Urdu") != null }
        root.find("Replace")!!.performClick()
        // Replace must answer the calling app with RESULT_OK and the translation in
        // EXTRA_PROCESS_TEXT.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("[ur-roman] hello", shadowOf(activity).resultIntent.getStringExtra(Intent.EXTRA_PROCESS_TEXT))
    }

    @Test
    fun shareShowsNoReplaceCopiesAndChangeLanguageTranslatesAgain() {
        TestAi.start()
        // The shared text comes here in EXTRA_SUBJECT, and it is expected to be translated all the
        // same.
        val root = launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "hello")).get().window.decorView
        // Replace stays in the view tree but hidden, so find still returns it.
        assertEquals(View.GONE, root.find("Replace")!!.visibility)
        waitFor { root.find("[ur-roman] hello") != null }
        root.find("Copy")!!.performClick()
        assertEquals("[ur-roman] hello", clipboard.primaryClip!!.getItemAt(0).text)
        root.find("Change language")!!.performClick()
        // pick answers the language dialog that Change language opens, searching for Persian and
        // taking the first row.
        pick("persian")
        waitFor { root.find("[fa] hello") != null }
        assertNotNull(root.find("English → Persian"))
    }

    @Test
    fun clipboardIsTranslatedAndAnEmptyOneIsReported() {
        TestAi.start()
        val intent = Intent(app, TranslateActivity::class.java).putExtra(TranslateActivity.EXTRA_FROM_CLIPBOARD, true)
        // With focus given and nothing on the clipboard, the panel is expected to say Nothing
        // copied.
        val controller = launch(intent).windowFocusChanged(true)
        val root = controller.get().window.decorView
        assertNotNull(root.find("Nothing copied."))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"))
        // The same intent through newIntent makes the live activity read the clipboard again, now
        // holding hello.
        controller.newIntent(intent)
        waitFor { root.find("[ur-roman] hello") != null }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun buttonsHaveWidthAndAReusedPanelShowsItsEmptyTextMessage() {
        TestAi.start()
        // Builds an editable process-text request like the first test's.
        fun select(s: String) = Intent(Intent.ACTION_PROCESS_TEXT)
            .putExtra(Intent.EXTRA_PROCESS_TEXT, s).putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false)
        val controller = launch(select("good night"))
        val root = controller.get().window.decorView
        waitFor { root.find("[ur-roman] good night") != null }
        // Widths above zero show each button was measured on the pinned 360dp screen rather than
        // squeezed out.
        for (label in listOf("Copy", "Replace", "Close")) assertTrue(label, root.find(label)!!.width > 0)
        val copy = root.find("Copy")!!
        // The Copy button is expected to fill its row's full height.
        assertEquals(copy.height, (copy.parent as View).height)
        // A selection of only spaces and a newline counts as empty text.
        controller.newIntent(select("  \n "))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, root.find("No text to translate.")!!.visibility)
        // The earlier translation must be cleared, not left under the new message.
        assertNull(root.find("[ur-roman] good night"))
        root.find("Copy")!!.performClick()
        // Copy with no translation shown only toasts.
        assertEquals("Wait for the translation", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun aLongTranslationScrollsWithinSixTenthsOfTheScreen() {
        TestAi.start()
        // A hundred lines of hello, far taller than the panel allows.
        val long = List(100) { "hello" }.joinToString("\n")
        val controller = launch(Intent(app, TranslateActivity::class.java))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        controller.newIntent(Intent(app, TranslateActivity::class.java).putExtra(Intent.EXTRA_TEXT, long))
        val root = controller.get().window.decorView
        waitFor { root.find("[ur-roman] hello") != null }
        // More looper time lets layout settle before the height is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The scroll container is two parents above the result text.
        val scroll = root.find("[ur-roman] hello")!!.parent.parent as View
        // With h640dp at xxhdpi, heightPixels is 640 × 3 = 1920, so the scroll is capped at 1152
        // pixels.
        assertEquals((app.resources.displayMetrics.heightPixels * 0.6f).toInt(), scroll.height)
    }

    @Test
    fun changingLanguageMidRequestKeepsTheProgressBar() {
        // With the AI server down each AI attempt fails and waits, keeping the first request in
        // flight when the language changes.
        TestAi.stop()
        val controller = launch(Intent(app, TranslateActivity::class.java).putExtra(Intent.EXTRA_TEXT, "hello"))
        val root = controller.get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        root.find("Change language")!!.performClick()
        pick("persian")
        // The failed AI attempts wait 1.2 s on the looper's clock, which stands still here.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The newer request is still running, so the bar must stay visible rather than be hidden
        // by the older one ending.
        assertEquals(View.VISIBLE, root.all().filterIsInstance<ProgressBar>().single().visibility)
        // Destroying the activity ends the test while the request is still pending.
        controller.destroy()
    }

    @Test
    fun emptyTextSaysSoAndCopyWaitsForATranslation() {
        val root = launch(Intent(app, TranslateActivity::class.java)).get().window.decorView
        // An intent with no text shows the empty message right away, with no server needed.
        assertNotNull(root.find("No text to translate."))
        root.find("Copy")!!.performClick()
        assertEquals("Wait for the translation", ShadowToast.getTextOfLatestToast())
    }
}
