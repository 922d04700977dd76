package com.syriza.tarjuman.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.syriza.tarjuman.core.LanguagePicker
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.core.SmartTranslator
import com.syriza.tarjuman.core.TextOps
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The small result panel that opens over whatever app you're in.
 *
 * Four ways in:
 * - system text selection -> translation, plus Replace when the field is editable;
 * - Share -> translation + Copy/Close (never Replace);
 * - a plain intent carrying EXTRA_TEXT -> translation + Copy/Close;
 * - [EXTRA_FROM_CLIPBOARD] -> translate the clipboard once the window has focus.
 */
class TranslateActivity : AppCompatActivity() {

    private val scope = MainScope()
    private lateinit var prefs: Prefs

    private lateinit var header: TextView
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var result: TextView
    private lateinit var original: TextView
    private lateinit var replaceButton: MaterialButton

    private var input = ""
    private var target = Languages.DEFAULT_TARGET
    private var translated: String? = null
    private var canReplace = false
    private var waitingForClipboard = false
    private var job: Job? = null

    companion object {
        const val EXTRA_FROM_CLIPBOARD = "com.syriza.tarjuman.FROM_CLIPBOARD"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Replaces the built-in default with the saved target language.
        target = prefs.targetLang
        buildUi()
        handle(intent)
    }

    // a new selection or share while the panel is already open arrives here
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in line with the intent being handled now.
        setIntent(intent)
        handle(intent)
    }

    override fun onDestroy() {
        // Cancels any running translation, so it doesn't update views after the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    private fun handle(intent: Intent) {
        // Reset on every intent, so a Share arriving while the panel is open doesn't keep a
        // Replace left over from an earlier selection.
        canReplace = false
        // A new intent drops the earlier translation, so its message shows and nothing old is handed out.
        job?.cancel()
        translated = null
        result.text = ""
        original.text = ""
        status.visibility = View.VISIBLE
        when {
            intent.action == Intent.ACTION_PROCESS_TEXT -> {
                input = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString().orEmpty()
                // editable field -> the caller accepts the text written back
                canReplace = !intent.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true)
                start()
            }
            intent.action == Intent.ACTION_SEND -> {
                // The subject is used only when there is no EXTRA_TEXT.
                input = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                    ?: intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
                start()
            }
            intent.getBooleanExtra(EXTRA_FROM_CLIPBOARD, false) -> {
                waitingForClipboard = true
                status.text = "Reading copied text\u2026"
                // If the window already has focus, onWindowFocusChanged won't fire again, so the
                // clipboard is read right away.
                if (hasWindowFocus()) readClipboard()
            }
            else -> {
                input = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                start()
            }
        }
        replaceButton.visibility = if (canReplace) View.VISIBLE else View.GONE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // the clipboard is read only once the window has focus
        if (hasFocus && waitingForClipboard) readClipboard()
    }

    private fun readClipboard() {
        // Cleared first, so a later regain of focus doesn't read the clipboard a second time.
        waitingForClipboard = false
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // access to the clipboard may be refused
        val clip = try {
            cm.primaryClip
        } catch (e: SecurityException) {
            null
        }
        input = if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).coerceToText(this)?.toString().orEmpty()
        } else ""
        if (input.isBlank()) {
            status.text = "Nothing copied. Long-press a message in your chat, tap Copy, then long-press the bubble again."
            progress.visibility = View.GONE
        } else {
            start()
        }
    }

    private fun buildUi() {
        val panel = vertical(20)

        // header: language header text | Change button
        val headerRow = horizontal()
        header = text("Tarjuman", 15f, true)
        headerRow.add(header, weight = 1f)
        headerRow.add(button("Change language", outlined = true) {
            pickLanguage()
        })
        panel.add(headerRow)

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        progress.isIndeterminate = true
        panel.add(progress, dpTop = 8)

        status = text("", 13f, muted = true)
        panel.add(status, dpTop = 4)

        // the body scrolls; the button row below it stays in place
        val body = vertical()
        result = text("", 20f)
        result.setTextIsSelectable(true)
        body.add(result)
        original = text("", 13f, muted = true).also {
            it.setTextIsSelectable(true)
        }
        body.add(original, dpTop = 12)

        // let the body wrap its content, but cap it at 60% of the screen
        // height so a long translation scrolls instead of growing off-screen
        val scroll = ScrollView(this)
        scroll.addView(body)
        panel.add(scroll, dpTop = 8)
        scroll.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The height is known only after layout, and the translation arrives after the first one,
        // so the check runs after every layout. For example, a 2000 px tall screen gives a cap of
        // 1200 px.
        body.viewTreeObserver.addOnGlobalLayoutListener {
            val cap = (resources.displayMetrics.heightPixels * 0.6f).toInt()
            if (body.height > cap && scroll.layoutParams.height != cap) {
                val params = scroll.layoutParams
                params.height = cap
                scroll.layoutParams = params
            }
        }

        val buttons = horizontal()
        buttons.add(button("Copy") { copyResult() }, weight = 1f)
        replaceButton = button("Replace") { replace() }
        buttons.add(View(this).apply { minimumWidth = dp(8) })
        buttons.add(replaceButton, weight = 1f)
        buttons.add(View(this).apply { minimumWidth = dp(8) })
        buttons.add(button("Close", outlined = true) { finish() }, weight = 1f)
        panel.add(buttons, dpTop = 12)

        setContentView(panel)
    }

    private fun start() {
        val text = TextOps.clean(input)
        original.setDirectionalText(text)
        if (text.isEmpty()) {
            status.text = "No text to translate."
            progress.visibility = View.GONE
            return
        }
        // Only one translation runs at a time, so an older, slower request can never overwrite the
        // result of a newer one.
        job?.cancel()
        // Copy and Replace refuse while this is null, so they can't hand back the previous text
        // during a new request.
        translated = null
        result.text = ""
        progress.visibility = View.VISIBLE
        status.visibility = View.VISIBLE
        status.text = "Translating\u2026"
        header.text = "\u2192 " + Languages.get(target).label
        job = scope.launch {
            try {
                val r = SmartTranslator.translate(
                    this@TranslateActivity, text, target,
                    onStatus = { status.text = it },
                )
                translated = r.translated
                // show the detected source and the actual target
                header.text = Languages.nameOf(r.sourceLang) + " \u2192 " + Languages.nameOf(r.targetLang)
                result.setDirectionalText(r.translated)
                // When the source and target match, the text was not translated, so the hint
                // explains how to pick another language.
                status.text = if (r.sourceLang == r.targetLang)
                    "This text is already in " + Languages.nameOf(r.targetLang) +
                        ". Tap Change language to translate it into another language."
                else ""
                // Hidden when empty so it takes no space under the header.
                status.visibility = if (status.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            } catch (e: Exception) {
                // Cancellation comes from a newer start() or from onDestroy, not from a failed
                // request, so it is rethrown instead of being shown as an error.
                if (e is CancellationException) throw e
                status.visibility = View.VISIBLE
                status.text = "Could not translate: " + (e.message ?: "unknown error")
            } finally {
                // A job cancelled by a newer start() leaves the bar to the request now running.
                if (isActive) progress.visibility = View.GONE
            }
        }
    }

    private fun pickLanguage() {
        LanguagePicker.show(this, "Translate into", prefs.recentTargets, target) { lang ->
            target = lang.code
            prefs.addRecent(lang.code)
            // A successful translation may have hidden the status, so it is shown again before the
            // next request.
            status.visibility = View.VISIBLE
            start()
        }
    }

    private fun copyResult() {
        // toast() returns Unit, so this returns from copyResult() after showing the message.
        val out = translated ?: return toast("Wait for the translation")
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Tarjuman", out))
        toast("Copied")
    }

    private fun replace() {
        val out = translated ?: return toast("Wait for the translation")
        // The activity that sent ACTION_PROCESS_TEXT receives this text and writes it back into
        // its editable field.
        setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, out))
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
