/*
 * Drives the TarjumanKeyboard input method under Robolectric against a real EditText. start builds
 * the service, connects it to the field, creates and shows the input view and lays it out 1000 px
 * wide, and the key taps are raw touch events placed by key position. Tests cover typing across
 * shift and symbol pages, the globe key, translating the field, speech input with undo, messages
 * on the strip, and saving a target language for each app. After each test the AI server is
 * stopped and the last service destroyed.
 */
package com.syriza.tarjuman.keyboard

import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.syriza.tarjuman.TestAi
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TarjumanKeyboardTest {
    /**
     * Values written here before start are what the keyboard finds when it reads its settings.
     */
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    private lateinit var edit: EditText
    private lateinit var root: ViewGroup

    private var service: ServiceController<TarjumanKeyboard>? = null

    @After
    fun stop() {
        TestAi.stop()
        service?.destroy()
    }

    /** The keyboard on an EditText of app "com.chat" holding [text], [from]..[to] selected. */
    private fun start(text: String = "", from: Int = text.length, to: Int = from, action: Int = 0) {
        val ime = Robolectric.buildService(TarjumanKeyboard::class.java).create().also { service = it }.get()
        // A nonzero action makes the field single-line with that IME action, so enter runs it; 0
        // leaves a multi-line field where enter types a newline.
        edit = EditText(ime).apply { setSingleLine(action != 0); imeOptions = action; setText(text); setSelection(from, to) }
        val info = EditorInfo().apply { packageName = "com.chat" }
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(edit.onCreateInputConnection(info), info)
        // The input view is created after the connection and shown with onStartInputView, then
        // measured at exactly 1000 px wide with unlimited height and laid out, so touch
        // coordinates map onto the keys.
        root = ime.onCreateInputView() as ViewGroup
        ime.onStartInputView(info, false)
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        root.layout(0, 0, 1000, root.measuredHeight)
    }

    /**
     * The second child of the root holds the switching body, which the picker test shows is a
     * KeyboardView or a LanguagePickerView.
     */
    private fun body() = (root.getChildAt(1) as ViewGroup).getChildAt(0)

    private fun text() = edit.text.toString()

    /** Touches the key centred [u] units from the left (a 10-unit row is 1000 px wide) in [row]. */
    private fun touch(action: Int, u: Double, row: Int) =
        body().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, u.toFloat() * 100, 31f + 54 * row, 0))

    private fun tap(u: Double, row: Int) {
        touch(MotionEvent.ACTION_DOWN, u, row)
        touch(MotionEvent.ACTION_UP, u, row)
    }

    /** The strip's views showing [label] (only visible ones). */
    private fun shown(label: String) = ArrayList<View>().also { root.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }

    private fun click(label: String) = shown(label)[0].performClick()

    @Test
    fun typesWithShiftSymbolsBackspaceSpaceAndEnter() {
        start()
        tap(0.75, 2); tap(6.0, 1); tap(7.5, 0) // shift once, H, i: back to lowercase
        tap(0.75, 3); tap(7.0, 2) // ?123, !
        tap(0.75, 2); tap(2.5, 0) // second symbols page, |
        tap(9.25, 2) // backspace
        tap(0.75, 3); tap(0.75, 2); tap(0.75, 2); tap(8.5, 0); tap(8.0, 1) // ABC, shift lock, O K
        tap(5.5, 3); tap(9.25, 3) // space, enter (no editor action: newline)
        // The "|" from the second symbols page is removed by the backspace, leaving "Hi!OK \n".
        assertEquals("Hi!OK \n", text())
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(body()).lastHapticFeedbackPerformed())

        prefs.hapticsEnabled = false
        start("abcdef", 1, 4, EditorInfo.IME_ACTION_SEND)
        var sent = 0
        edit.setOnEditorActionListener { _, a, _ -> sent = a; true }
        tap(9.25, 2); tap(9.25, 3) // backspace deletes the selection; enter runs the editor's action
        assertEquals("aef", text())
        assertEquals(EditorInfo.IME_ACTION_SEND, sent)
        // With haptics turned off, the last tap no longer records a KEYBOARD_TAP.
        assertNotEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(body()).lastHapticFeedbackPerformed())
    }

    @Test
    fun globeGoesToNextLayoutAndSavesIt() {
        prefs.keyboardLayout = "ur"
        start()
        tap(0.5, 0) // ق of the saved Urdu layout
        tap(2.0, 3) // globe: Urdu wraps round to English
        tap(0.5, 0)
        assertEquals("قq", text())
        // The globe press also saves the new layout, so the next start opens in English.
        assertEquals("en", prefs.keyboardLayout)

        touch(MotionEvent.ACTION_DOWN, 2.0, 3) // a long press opens the system's picker instead
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        touch(MotionEvent.ACTION_UP, 2.0, 3)
        // Holding the globe key for 500 ms of main-looper time leaves the saved layout unchanged.
        assertEquals("en", prefs.keyboardLayout)
    }

    @Test
    fun translateReplacesWholeFieldAndUndoRestoresIt() {
        TestAi.start()
        prefs.setKeyboardTargetFor("com.chat", "fa")
        start("hello world", 2, 5)
        // The target comes from the per-app setting for "com.chat", and the whole field is
        // translated, not only the selected "llo".
        click("Translate")
        waitFor { text() == "[fa] hello world" }
        click("Undo")
        assertEquals("hello world", text())
    }

    @Test
    fun speechIsInsertedTranslatedAndUndoPutsBackTheSelection() {
        TestAi.start()
        prefs.myLang = "ur-roman"
        prefs.setKeyboardTargetFor("com.chat", "fa")
        start("hi there", 3, 8)
        click("🎤")
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // With my language set to "ur-roman", the recognizer is asked for "en-IN".
        assertEquals("en-IN", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("salaam")) })
        // The recognized text is translated to the app's target and replaces only the selection
        // "there" (3 to 8), keeping "hi ".
        waitFor { text() == "hi [fa] salaam" }
        click("Undo")
        assertEquals("hi there", text())
    }

    @Test
    fun emptyFieldAndSpeechErrorShowOnTheStrip() {
        start()
        click("Translate")
        // No AI server is started here; an empty field shows a message on the strip.
        assertEquals(1, shown("Type something first").size)
        click("🎤")
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(1, shown("Could not hear you").size)
        // A recognizer error leaves the field untouched.
        assertEquals("", text())
    }

    @Test
    fun targetPickIsSavedForTheAppInFront() {
        prefs.setKeyboardTargetFor("com.chat", "en")
        start()
        // The strip shows the current target's name; clicking it swaps the body for a picker, and
        // choosing the first filtered row saves "fa" for "com.chat" and brings the keys back with
        // the new label.
        click("English")
        val picker = body() as LanguagePickerView
        picker.search.setText("Persian")
        picker.list.performItemClick(null, 0, 0)
        assertEquals("fa", prefs.keyboardTargetFor("com.chat"))
        assertEquals(1, shown("→ Persian").size)
        assertEquals(true, body() is KeyboardView)
    }
}
