/*
 * Tests TarjumanAccessibilityService under Robolectric over a chat window built from
 * AccessibilityNodeInfo objects. pick builds the service, gives it one application window whose
 * root holds two message nodes, calls onServiceConnected and turns pick mode on, then waits for
 * the overlay. The overlay's first child outlines the message nodes; tapping one opens a card
 * whose buttons translate, change language, speak, explain, suggest replies and close. Card parts
 * are found by text through a recursive walk of the view tree, and async results are awaited by
 * running the main looper.
 */
package com.syriza.tarjuman.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Context.WINDOW_SERVICE
import android.content.ClipboardManager
import android.graphics.Rect
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.TextView
import com.syriza.tarjuman.TestAi
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class TarjumanAccessibilityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Screen bounds of the first message; a tap at (50, 120) lands inside it and is expected back
     * as the outline's selection.
     */
    private val hello = Rect(20, 100, 300, 160)

    @Before
    fun setUp() {
        // OverlayState is shared across tests, so pick mode is reset before and after each one.
        OverlayState.setPickMode(false)
        TestAi.start()
    }

    private val started = mutableListOf<ServiceController<TarjumanAccessibilityService>>()

    @After
    fun tearDown() {
        OverlayState.setPickMode(false)
        started.forEach { it.destroy() }
    }

    private fun node(text: String?, r: Rect, vararg kids: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            setBoundsInScreen(r)
            isVisibleToUser = true
            className = "android.widget.TextView"
            packageName = "com.chat"
            kids.forEach { shadowOf(this).addChild(it) }
        }

    /** Connects the service over a chat window of two messages and turns pick mode on. */
    private fun pick(): Pair<AccessibilityService, PickRootView> {
        val svc = Robolectric.buildService(TarjumanAccessibilityService::class.java).create().also { started += it }.get()
        // The root is 320 × 470 with messages at y 100 to 160 and 300 to 360, leaving the band
        // around y 250 outside both.
        val root = node(null, Rect(0, 0, 320, 470), node("Hello, how are you?", hello), node("See you tomorrow", Rect(20, 300, 300, 360)))
        val window = AccessibilityWindowInfo.obtain()
        shadowOf(window).setRoot(root)
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_APPLICATION)
        shadowOf(svc).setWindows(listOf(window))
        shadowOf(svc).setRootInActiveWindow(root)
        // onServiceConnected is protected, so it is called by reflection, after the windows and
        // the active root are already set.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").run {
            isAccessible = true
            invoke(svc)
        }
        OverlayState.setPickMode(true)
        // The overlay is added only after the pick-mode change is handled, so the test waits for
        // it.
        waitFor { overlays(svc).isNotEmpty() }
        return svc to overlays(svc).single() as PickRootView
    }

    private fun overlays(svc: AccessibilityService) = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WINDOW_SERVICE)).views

    private fun tap(v: View, x: Int, y: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
    }

    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    /**
     * has counts only views that are shown, while click takes the first text match whether shown
     * or not.
     */
    private fun View.has(s: String) = tree().any { it is TextView && it.isShown && it.text.contains(s) }
    private fun View.click(s: String) = tree().first { it is TextView && it.text.contains(s) }.performClick()
    /**
     * Text of the clipboard's first item, or null when nothing is there.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text

    /** Taps the first message, which opens its translation card. */
    private fun card() = pick().also { (_, root) -> tap(root.getChildAt(0), 50, 120) }

    @Test
    fun tapOnOutlinedTextShowsTranslation() {
        val (_, root) = pick()
        val outline = root.getChildAt(0) as PickOutlineView
        assertEquals(listOf("Hello, how are you?", "See you tomorrow"), outline.items.map { it.text })
        tap(outline, 50, 120)
        // With no target set in this test, the translation comes out with the "ur-roman" prefix.
        waitFor { root.has("[ur-roman] Hello, how are you?") }
        assertEquals(hello, outline.selected)
        // The card also names the engine that produced the translation.
        assertTrue(root.has("· AI"))
        root.click("Copy")
        assertEquals("[ur-roman] Hello, how are you?", clip())
    }

    @Test
    fun zabaanRetranslatesAndSunoSpeaksInTheTarget() {
        val (_, root) = card()
        root.click("Zabaan")
        val picker = root.tree().filterIsInstance<LanguagePickerView>().single()
        picker.search.setText("Persian")
        picker.list.performItemClick(null, 0, 0)
        waitFor { root.has("[fa] Hello, how are you?") }
        assertEquals("fa", Prefs(app).targetLang)
        // Choosing a language retranslates the card, saves it as the target and puts it first
        // among recents.
        assertEquals("fa", Prefs(app).recentTargets.first())
        root.click("Suno")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // onInit is fired by hand with SUCCESS before the spoken text and locale are checked.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("[fa] Hello, how are you?", tts.lastSpokenText)
        // The voice locale is the one Languages.ttsLocale gives for the new target.
        assertEquals(Languages.ttsLocale("fa"), tts.currentLanguage)
    }

    @Test
    fun samjhaoExplainsAndJawabSuggestsInTheAppsSendLanguage() {
        // The per-app target "fa" and a sendLang of "ar" are both set, and the suggestions are
        // expected with the "[fa]" prefix.
        Prefs(app).setKeyboardTargetFor("com.chat", "fa")
        Prefs(app).sendLang = "ar"
        val (_, root) = card()
        root.click("Samjhao")
        // "Hello, how are you?" is counted as 4 words.
        waitFor { root.has("is a message of 4 words") }
        root.click("Jawab suggest")
        waitFor { root.has("[fa] Thanks! Hello, how are you?") }
        (root.tree().first { it is TextView && it.text.startsWith("[fa] Okay") }.parent as View).performClick()
        assertEquals("[fa] Okay, got it", clip())
    }

    @Test
    fun smartModeErrorsShowInTheCard() {
        // The server is stopped before the card opens, so both smart actions fail and their
        // messages appear inside the card.
        TestAi.stop()
        val (_, root) = card()
        root.click("Samjhao")
        waitFor { root.has("Samjhane ke liye internet chahiye") }
        root.click("Jawab suggest")
        waitFor { root.has("Jawab ke liye internet chahiye") }
    }

    @Test
    fun bandOrATapOutsideLeavesPickMode() {
        val (svc, root) = card()
        // Band removes the overlay and turns pick mode off.
        root.click("Band")
        waitFor { overlays(svc).isEmpty() }
        assertFalse(OverlayState.pickMode.value)
        OverlayState.setPickMode(true)
        waitFor { overlays(svc).isNotEmpty() }
        // A tap at (10, 250) falls between the two messages, which also leaves pick mode.
        tap((overlays(svc).single() as PickRootView).getChildAt(0), 10, 250)
        waitFor { overlays(svc).isEmpty() }
        assertFalse(OverlayState.pickMode.value)
    }
}
