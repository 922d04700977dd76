/*
 * Shows a full-screen accessibility overlay while OverlayState pick mode is on and removes it when
 * it turns off, through one collector started in onServiceConnected. On show it snapshots the
 * front app and the on-screen texts with ScreenTextCollector. A tap picks a text, opens or reuses
 * a TranslationCardView and starts a translation. job carries the translation and smartJob carries
 * explanations and reply ideas; a new translation cancels both, and hideOverlay cancels both and
 * clears all pick state.
 */
package com.syriza.tarjuman.overlay

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.PixelFormat
import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.Toast
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.core.SmartTranslator
import com.syriza.tarjuman.core.Tone
import com.syriza.tarjuman.core.TranslationResult
import com.syriza.tarjuman.ui.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Tap to translate: while pick mode is on, outlines the texts on screen in a full-screen overlay;
 * a tap on one shows the translation card for it, a tap anywhere else leaves pick mode.
 */
class TarjumanAccessibilityService : AccessibilityService() {

    private val scope = MainScope()
    private lateinit var prefs: Prefs
    private lateinit var wm: WindowManager
    private var tts: TextToSpeech? = null

    /**
     * Set only while the overlay is on screen; hideOverlay resets them to null.
     */
    private var root: PickRootView? = null
    private var outline: PickOutlineView? = null
    private var card: TranslationCardView? = null
    /**
     * Taken once when pick mode turns on and not refreshed while the overlay stays up.
     */
    private var items: List<ScreenText> = emptyList()
    // The app in front when pick mode began; its send language is used for reply ideas.
    private var appPackage: String? = null
    /**
     * result is null while a translation is loading, so copy and speak do nothing until it lands.
     */
    private var picked: ScreenText? = null
    private var result: TranslationResult? = null
    private var job: Job? = null
    private var smartJob: Job? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = Prefs(this)
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        running = true
        // Runs in the main scope until scope.cancel in onDestroy; each pickMode value adds or
        // removes the overlay.
        scope.launch { OverlayState.pickMode.collect { if (it) showOverlay() else hideOverlay() } }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onDestroy() {
        running = false
        scope.cancel()
        hideOverlay()
        tts?.shutdown()
        super.onDestroy()
    }

    private fun showOverlay() {
        val metrics = resources.displayMetrics
        appPackage = ScreenTextCollector.activePackage(this)
        // The rect is the whole display in pixels.
        items = ScreenTextCollector.collect(this, Rect(0, 0, metrics.widthPixels, metrics.heightPixels), dp(12))
        val view = PickRootView(this)
        outline = PickOutlineView(this, view, ::onTap).also {
            it.items = items
            view.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        // Without FLAG_NOT_TOUCHABLE, the full-screen window receives the touches in its area
        // instead of the app below.
        wm.addView(
            view,
            WindowManager.LayoutParams(
                MATCH_PARENT, MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT,
            )
        )
        root = view
    }

    /**
     * With no overlay shown, removeView is skipped and only the jobs and fields are cleared.
     */
    private fun hideOverlay() {
        job?.cancel()
        smartJob?.cancel()
        root?.let { wm.removeView(it) }
        root = null
        outline = null
        card = null
        picked = null
        result = null
    }

    private fun onTap(x: Int, y: Int) {
        // The smallest text under the finger, so a message wins over a row around it.
        val item = items.filter { it.rect.contains(x, y) }.minByOrNull { it.rect.width() * it.rect.height() }
        // A tap on no text turns pick mode off, and the collector then removes the overlay.
        if (item == null) {
            OverlayState.setPickMode(false)
            return
        }
        picked = item
        outline?.selected = item.rect
        // Built once per overlay and reused on later taps; hideOverlay drops it along with the
        // root.
        val c = card ?: TranslationCardView(
            this, ::copy, ::changeLanguage, ::speak, { OverlayState.setPickMode(false) },
            ::explain, ::suggestReplies, { copyText(it.text) },
        ).also { card = it }
        // The card goes on the half of the screen away from the picked text.
        val height = resources.displayMetrics.heightPixels
        // For example, a 2400 px screen caps the card at 1080 px, and a text centred at y 500
        // (above 1200) gets the card at the bottom.
        c.maxHeightPx = height * 45 / 100
        val gravity = if (item.rect.centerY() < height / 2) Gravity.BOTTOM else Gravity.TOP
        c.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, gravity).apply {
            setMargins(dp(8), dp(8), dp(8), dp(8))
        }
        // A reused card already has a parent and only takes the new layout params.
        if (c.parent == null) root?.addView(c)
        translate()
    }

    private fun translate() {
        val item = picked ?: return
        val c = card ?: return
        // Read on each call, so changeLanguage can set targetLang and translate the same picked
        // text again.
        val target = prefs.targetLang
        result = null
        c.showLoading(item.text, target)
        // Cancelling both jobs stops an earlier translation or smart answer from landing on the
        // card for the new text.
        job?.cancel()
        smartJob?.cancel()
        job = scope.launch {
            try {
                val r = SmartTranslator.translate(
                    this@TarjumanAccessibilityService, item.text, target,
                    tone = Tone.from(prefs.tone), chatContext = chatContext(item),
                    onStatus = { c.setStatus(it) },
                )
                result = r
                c.showResult(r)
            } catch (e: Exception) {
                // Cancellation is rethrown, so a cancelled job ends without an error on the card.
                if (e is CancellationException) throw e
                c.showError("Tarjuma nahi ho saka: " + (e.message ?: "unknown error"))
            }
        }
    }

    // The other texts on screen, so the AI reads the picked one as part of the chat.
    private fun chatContext(item: ScreenText): String? =
        items.filter { it !== item }.joinToString("\n") { it.text }.ifEmpty { null }

    private fun copy() {
        result?.let { copyText(it.translated) }
    }

    private fun copyText(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Tarjuman", text))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    private fun changeLanguage() {
        val c = card ?: return
        // The language button toggles: a second press closes the picker instead of opening
        // another.
        if (c.isPickerShowing()) {
            c.hidePicker()
            return
        }
        // A pick saves the target, adds it to recents and translates the same picked text again.
        val picker = LanguagePickerView(this, prefs.recentTargets, prefs.targetLang) { lang ->
            prefs.targetLang = lang.code
            prefs.addRecent(lang.code)
            translate()
        }
        c.showPicker(picker, dp(260))
    }

    private fun speak() {
        val r = result ?: return
        val t = tts
        // The first call creates the engine, which speaks once its asynchronous init reports
        // SUCCESS; later calls reuse it.
        if (t != null) {
            say(t, r)
        } else {
            tts = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) tts?.let { say(it, r) }
            }
        }
    }

    private fun say(tts: TextToSpeech, r: TranslationResult) {
        // The locale follows the result's targetLang rather than the prefs, so it matches the text
        // being spoken.
        tts.language = Languages.ttsLocale(r.targetLang)
        // QUEUE_FLUSH drops anything still being spoken.
        tts.speak(r.translated, TextToSpeech.QUEUE_FLUSH, null, "tarjuman")
    }

    private fun explain() = smart("Samjha raha hai…") { c, item ->
        c.showExplanation(SmartTranslator.explain(this, item.text))
    }

    private fun suggestReplies() {
        // Ideas come in the language this app's messages are sent in.
        val lang = prefs.keyboardTargetFor(appPackage)
        smart("Jawab soch raha hai…") { c, item ->
            c.showReplies(SmartTranslator.replies(this, item.text, lang, Tone.from(prefs.tone), chatContext(item)))
        }
    }

    // Smart mode: runs [work] for the picked text, its errors shown in the card.
    private fun smart(loading: String, work: suspend (TranslationCardView, ScreenText) -> Unit) {
        // With no picked text or no card nothing starts, and any earlier smartJob keeps running.
        val item = picked ?: return
        val c = card ?: return
        c.showExtraLoading(loading)
        smartJob?.cancel()
        // Only smartJob is cancelled, so an explanation or reply request can run while a
        // translation is still loading.
        smartJob = scope.launch {
            try {
                work(c, item)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // The error goes through showExtraLoading, the same call that showed the loading
                // text.
                c.showExtraLoading(e.message ?: "unknown error")
            }
        }
    }

    companion object {
        /**
         * Volatile makes the writes in onServiceConnected and onDestroy visible to isRunning on
         * any thread.
         */
        @Volatile
        private var running = false

        fun isRunning() = running
    }
}
