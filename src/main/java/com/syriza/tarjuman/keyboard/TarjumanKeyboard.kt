package com.syriza.tarjuman.keyboard

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.syriza.tarjuman.R
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.core.SmartTranslator
import com.syriza.tarjuman.core.TextOps
import com.syriza.tarjuman.core.Tone
import com.syriza.tarjuman.ui.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The Tarjuman input method: a [KeyboardView] under a strip of smart keys.
 *
 * The strip holds the target key (the language the app in front is written in), Translate (the
 * whole field into that target), the mic (speech in my language, inserted translated), Undo for
 * the last of those two, and a status line.
 */
class TarjumanKeyboard : InputMethodService(), KeyboardView.Listener {

    private val scope = MainScope()
    private lateinit var prefs: Prefs

    private lateinit var keys: KeyboardView
    private lateinit var body: FrameLayout
    private lateinit var targetKey: TextView
    private lateinit var undoKey: TextView
    private lateinit var status: TextView

    private var layout = KeyboardLayouts.get(null)
    /** The symbols page shown, or null while the letters are. */
    private var symbols: KeyPage? = null
    private var shift = ShiftState.OFF
    private var undo: UndoAction? = null
    private var job: Job? = null
    private var recognizer: SpeechRecognizer? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        val saved = prefs.keyboardLayout
        layout = KeyboardLayouts.get(if (KeyboardLayouts.isValid(saved)) saved else null)
    }

    override fun onDestroy() {
        scope.cancel()
        recognizer?.destroy()
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        keys = KeyboardView(this).also { it.listener = this }
        body = FrameLayout(this)
        targetKey = stripKey("") { pickTarget() }
        undoKey = stripKey("↶ Undo") { undo() }
        status = TextView(this).apply {
            setTextColor(ContextCompat.getColor(context, R.color.kb_text_dim))
            textSize = 12f
            setPadding(dp(6), 0, dp(6), 0)
        }
        val strip = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(4), dp(4), 0)
            addView(targetKey)
            addView(stripKey("Translate") { translateField() })
            addView(stripKey("🎤") { listen() })
            addView(undoKey)
            addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        setUndo(null)
        // The keys go in on onStartInputView, which always follows.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.kb_background))
            addView(strip)
            addView(body)
        }
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        if (!restarting) setUndo(null)
        symbols = null
        keys.hapticsEnabled = prefs.hapticsEnabled
        showRows()
        showKeys()
    }

    // region typing

    override fun onKey(key: Key) {
        val ic = currentInputConnection ?: return
        // Undo only covers the last smart edit; typing after it moves on.
        setUndo(null)
        when (key.type) {
            KeyType.CHAR -> {
                ic.commitText(key.output, 1)
                if (shift == ShiftState.ONCE) setShift(ShiftState.OFF)
            }
            KeyType.SPACE -> ic.commitText(key.output, 1)
            KeyType.SHIFT -> setShift(
                when (shift) {
                    ShiftState.OFF -> ShiftState.ONCE
                    ShiftState.ONCE -> ShiftState.LOCK
                    ShiftState.LOCK -> ShiftState.OFF
                },
            )
            KeyType.MODE_CHANGE -> {
                symbols = if (symbols == null) KeyboardLayouts.SYMBOLS_1 else null
                showRows()
            }
            KeyType.SYMBOL_PAGE -> {
                val first = KeyboardLayouts.SYMBOLS_1
                symbols = if (symbols === first) KeyboardLayouts.SYMBOLS_2 else first
                showRows()
            }
            KeyType.BACKSPACE ->
                if (ic.getSelectedText(0).isNullOrEmpty()) ic.deleteSurroundingTextInCodePoints(1, 0)
                else ic.commitText("", 1)
            KeyType.ENTER -> {
                val action = enterAction()
                if (action == EditorInfo.IME_ACTION_NONE) ic.commitText("\n", 1) else ic.performEditorAction(action)
            }
            KeyType.GLOBE -> {
                prefs.keyboardLayout = KeyboardLayouts.next(layout.id)
                layout = KeyboardLayouts.get(prefs.keyboardLayout)
                symbols = null
                showRows()
            }
        }
    }

    /** A long press on the globe opens the system's input method picker. */
    override fun onLongPress(key: Key): Boolean {
        if (key.type != KeyType.GLOBE) return false
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        return true
    }

    private fun setShift(state: ShiftState) {
        shift = state
        showRows()
    }

    /** The page for the current state, with the shared bottom row under it. */
    private fun showRows() {
        val page = symbols ?: if (shift == ShiftState.OFF) layout.normal else layout.shifted
        keys.setRows(page.rows + listOf(KeyboardLayouts.bottomRow(layout, symbols != null, enterLabel())))
        keys.shiftState = shift
    }

    /** The editor's enter action; IME_ACTION_NONE where enter types a newline. */
    private fun enterAction(): Int {
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        return if (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0 || action == EditorInfo.IME_ACTION_UNSPECIFIED) {
            EditorInfo.IME_ACTION_NONE
        } else action
    }

    private fun enterLabel(): String = when (enterAction()) {
        EditorInfo.IME_ACTION_GO -> "Go"
        EditorInfo.IME_ACTION_SEARCH -> "🔍"
        EditorInfo.IME_ACTION_SEND -> "Send"
        EditorInfo.IME_ACTION_NEXT -> "Next"
        EditorInfo.IME_ACTION_DONE -> "Done"
        else -> "⏎"
    }

    // endregion

    // region smart keys

    /** The send language for the app in front. */
    private fun target() = Languages.get(prefs.keyboardTargetFor(currentInputEditorInfo?.packageName))

    /** Replaces the whole field (before the cursor, the selection, after it) with its translation. */
    private fun translateField() {
        val original = fieldPlan("").original
        if (original.isBlank()) {
            status.text = "Type something first"
            return
        }
        translate(original) { translated ->
            val plan = fieldPlan(translated)
            replace(plan)
            setUndo(UndoAction.ReplaceAll(plan.original))
        }
    }

    private fun fieldPlan(replacement: String): TextOps.ReplacePlan {
        val ic = currentInputConnection
        return TextOps.planReplaceAll(
            ic?.getTextBeforeCursor(MAX_FIELD, 0), ic?.getSelectedText(0), ic?.getTextAfterCursor(MAX_FIELD, 0),
            replacement,
        )
    }

    private fun replace(plan: TextOps.ReplacePlan) {
        val ic = currentInputConnection ?: return
        ic.beginBatchEdit()
        // This deletes around the selection (what lies before it is fewer than deleteBefore, which
        // counts the selection too, so all of it goes); the commit then replaces the selection.
        ic.deleteSurroundingText(plan.deleteBefore, plan.deleteAfter)
        ic.commitText(plan.insert, 1)
        ic.endBatchEdit()
    }

    private fun listen() {
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(speechListener)
            recognizer = it
        }
        r.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Languages.ttsLocale(prefs.myLang).toLanguageTag()),
        )
        status.text = "Listening…"
    }

    private val speechListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (heard.isNullOrBlank()) status.text = "Didn't catch that" else insertSpeech(heard)
        }

        override fun onError(error: Int) {
            status.text = "Could not hear you (error $error)"
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** Puts the translation of what was heard in place of the selection. */
    private fun insertSpeech(heard: String) = translate(heard) { translated ->
        val ic = currentInputConnection ?: return@translate
        val selected = ic.getSelectedText(0)?.toString().orEmpty()
        ic.commitText(translated, 1)
        setUndo(UndoAction.Speech(translated, selected))
    }

    private fun translate(text: String, done: (String) -> Unit) {
        // One translation at a time, so an older one can't land after a newer one.
        job?.cancel()
        status.text = "Translating…"
        job = scope.launch {
            try {
                val r = SmartTranslator.translate(
                    this@TarjumanKeyboard, text, target().code, tone = Tone.from(prefs.tone),
                    onStatus = { status.text = it },
                )
                status.text = ""
                done(r.translated)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                status.text = "Could not translate: " + (e.message ?: "unknown error")
            }
        }
    }

    private fun undo() {
        when (val action = undo ?: return) {
            is UndoAction.ReplaceAll -> replace(fieldPlan(action.original))
            is UndoAction.Speech -> currentInputConnection?.run {
                beginBatchEdit()
                deleteSurroundingText(action.inserted.length, 0)
                commitText(action.original, 1)
                endBatchEdit()
            }
        }
        setUndo(null)
    }

    private fun setUndo(action: UndoAction?) {
        undo = action
        undoKey.visibility = if (action == null) View.GONE else View.VISIBLE
    }

    /** The language picker in place of the keys; a second tap on the target key closes it. */
    private fun pickTarget() {
        if (body.getChildAt(0) is LanguagePickerView) return showKeys()
        val app = currentInputEditorInfo?.packageName
        val picker = LanguagePickerView(this, prefs.recentTargets, target().code) { lang ->
            prefs.setKeyboardTargetFor(app, lang.code)
            showKeys()
        }
        body.removeAllViews()
        body.addView(picker, FrameLayout.LayoutParams(MATCH_PARENT, keys.desiredHeight()))
    }

    /** The keys in the body, and the target's name on its key. */
    private fun showKeys() {
        body.removeAllViews()
        body.addView(keys)
        targetKey.text = "→ " + target().englishName
    }

    private fun stripKey(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.kb_text))
        setBackgroundColor(ContextCompat.getColor(context, R.color.kb_key_special))
        setPadding(dp(10), dp(6), dp(10), dp(6))
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(4) }
        setOnClickListener { onClick() }
    }

    // endregion

    private companion object {
        /** How much of the field before and after the cursor the translate key reads. */
        const val MAX_FIELD = 10_000
    }
}
