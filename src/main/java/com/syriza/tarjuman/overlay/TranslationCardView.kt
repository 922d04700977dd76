package com.syriza.tarjuman.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.syriza.tarjuman.core.Engine
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.ReplyIdea
import com.syriza.tarjuman.core.ScriptGuess
import com.syriza.tarjuman.core.TextOps
import com.syriza.tarjuman.core.TranslationResult

/**
 * The translation card.
 *
 * Designed as a LinearLayout with a vertical orientation:
 *   - [header] row (source -> target + engine)
 *   - optional [status] line (loading, same-language hint, errors)
 *   - scrollable [scroll] area holding the [translated] text + roman-Urdu
 *   - inline language picker, smart-mode buttons and a bottom action bar
 *     with copy / change-language / speak / close buttons.
 *
 * The class is intentionally self-contained: callers wire callbacks via the
 * lambdas in the constructor and update state with [showLoading] /
 * [showResult] / [showError].
 */
class TranslationCardView(
    context: Context,
    private val onCopy: () -> Unit,
    private val onChangeLanguage: () -> Unit,
    private val onSpeak: () -> Unit,
    private val onClose: () -> Unit,
    /** Smart mode: explanation + reply suggestions. */
    private val onExplain: () -> Unit = {},
    private val onReplies: () -> Unit = {},
    /** Called when a reply suggestion is tapped. */
    private val onPickReply: (ReplyIdea) -> Unit = {}
) : LinearLayout(context) {

    /** Caps the card so long text scrolls inside it. */
    var maxHeightPx: Int = 0
        set(value) { field = value; requestLayout() }

    private val header = TextView(context)
    private val status = TextView(context)
    private val translated = TextView(context)
    private val romanUrdu = TextView(context)
    private val originalText = TextView(context)
    private val extraArea = LinearLayout(context)  // explain + reply ideas live here
    private val scroll = ScrollView(context)
    private val pickerHolder = FrameLayout(context)
    private val speakButton: TextView

    init {
        orientation = VERTICAL
        isClickable = true  // swallow taps so they never reach what's behind the card
        setPadding(dp(16), dp(12), dp(16), dp(8))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(22).toFloat()
            setColor(CARD_BG)
            setStroke(dp(1), BORDER)
        }
        elevation = dp(8).toFloat()

        // ── Header: source -> target + engine badge.
        header.setTextColor(ACCENT)
        header.textSize = 13f
        header.setTypeface(header.typeface, Typeface.BOLD)
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // ── Status line (loading, same-language hint, error).
        status.setTextColor(DIM)
        status.textSize = 13f
        status.setPadding(0, dp(4), 0, 0)
        addView(status, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // ── Scrollable translation block.
        val body = LinearLayout(context).apply { orientation = VERTICAL }
        translated.apply {
            setTextColor(TEXT)
            textSize = 18f
            setLineSpacing(0f, 1.15f)
            setPadding(0, dp(6), 0, dp(6))
        }
        body.addView(translated, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        romanUrdu.apply {
            setTextColor(DIM)
            textSize = 14f
            setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
            setPadding(0, 0, 0, dp(6))
            visibility = View.GONE
        }
        body.addView(romanUrdu, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        originalText.apply {
            setTextColor(DIM)
            textSize = 13f
            setPadding(0, dp(2), 0, dp(4))
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        }
        body.addView(originalText, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Smart-mode results (explanation + reply ideas) render in this area.
        extraArea.orientation = VERTICAL
        body.addView(extraArea, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        scroll.apply {
            isVerticalScrollBarEnabled = true
            addView(body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // A height of 0 with weight 1 makes the scroll area take whatever the fixed rows leave.
        // When the card is capped, the text area shrinks and scrolls while the header and button
        // rows keep their size.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))

        // ── Inline language picker (hidden until showPicker is called).
        pickerHolder.visibility = View.GONE
        pickerHolder.background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(PICKER_BG)
        }
        addView(pickerHolder, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // ── Smart-mode buttons (explain the selection / suggest replies).
        val smart = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, dp(8), 0, 0)
        }
        // Smart-mode buttons are drawn as primary actions with the accent fill.
        smart.addView(button("💡 Samjhao", onExplain, true), buttonParams())
        smart.addView(button("💬 Jawab suggest", onReplies, true), buttonParams())
        addView(smart, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // ── Action bar: copy / change-language / speak / close.
        val bar = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setPadding(0, dp(6), 0, 0)
        }
        bar.addView(button("Copy", onCopy), buttonParams())
        bar.addView(button("Zabaan", onChangeLanguage), buttonParams())
        speakButton = button("Suno", onSpeak)
        bar.addView(speakButton, buttonParams())
        bar.addView(button("Band", onClose), buttonParams())
        addView(bar, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    // Limit the height to maxHeightPx when it is set.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var hSpec = heightMeasureSpec
        val max = maxHeightPx
        // A cap of 0 or less means no cap, and the parent's spec is used as given.
        if (max > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // Capping only the UNSPECIFIED case and parent limits above the cap keeps smaller
            // parent limits as they are. For example, with a 600px cap a parent AT_MOST 1000
            // becomes AT_MOST 600, while AT_MOST 400 passes through unchanged.
            if (mode == MeasureSpec.UNSPECIFIED || size > max) {
                hSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            }
        }
        super.onMeasure(widthMeasureSpec, hSpec)
    }

    /** Reset to a loading state. Call this when a request begins. */
    fun showLoading(originalText: String, target: String) {
        hidePicker()
        // The source language is not known yet, so only the target is shown until showResult fills
        // in both.
        header.text = "→ ${Languages.nameOf(target)}"
        status.text = "Tarjuma ho raha hai…"
        romanUrdu.visibility = View.GONE
        extraArea.removeAllViews()   // smart results are per-selection
        status.visibility = View.VISIBLE
        translated.text = ""
        translated.visibility = View.GONE
        setOriginal(originalText)
        // Speak stays disabled and half-transparent until showResult has text to speak.
        speakButton.isEnabled = false
        speakButton.alpha = 0.5f
        // Each new request starts scrolled back to the top.
        scroll.scrollTo(0, 0)
    }

    /** Show a neutral status line while keeping the result. */
    fun setStatus(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
    }

    /** Populate with a successful translation. */
    fun showResult(result: TranslationResult) {
        val targetSpec = Languages.find(result.targetLang)
        // Any engine other than AI is labelled Offline.
        val engineLabel = if (result.engine == Engine.AI) "AI" else "Offline"
        header.text =
            "${Languages.nameOf(result.sourceLang)} → ${Languages.nameOf(result.targetLang)} · $engineLabel"
        romanUrdu.text = result.romanUrdu
            ?.takeIf { result.targetLang != Languages.ROMAN_URDU }
            ?.let { "“$it”" } ?: ""
        romanUrdu.visibility = if (romanUrdu.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        // When source & target are the same, surface that as a status.
        if (result.sourceLang == result.targetLang) {
            status.text = "Ye pehle se ${Languages.nameOf(result.targetLang)} mein hai"
            status.visibility = View.VISIBLE
        } else {
            status.visibility = View.GONE
        }

        // The text is forced RTL if it looks right-to-left or the target language is marked rtl.
        // Otherwise the first strong character decides, and text with no strong character falls
        // back to LTR.
        translated.textDirection = if (ScriptGuess.isRtl(result.translated) || (targetSpec?.rtl == true))
            View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR
        translated.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
        translated.text = result.translated
        translated.visibility = View.VISIBLE

        setOriginal(result.original)
        speakButton.isEnabled = true
        speakButton.alpha = 1f
    }

    /** Show a 'no text' / error state with a friendly message. */
    fun showError(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
        // The header and original-text rows are kept, so the error still shows what was being
        // translated.
        translated.visibility = View.GONE
        speakButton.isEnabled = false
        speakButton.alpha = 0.5f
    }

    /** Smart mode: a small status line. */
    fun showExtraLoading(message: String) {
        extraArea.removeAllViews()
        extraArea.addView(note(message, DIM), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /** Smart mode: render the explanation. */
    fun showExplanation(text: String) {
        extraArea.removeAllViews()
        val box = note("💡 $text", TEXT).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(SOFT)
            }
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        extraArea.addView(
            box,
            LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
        )
    }

    /**
     * Smart mode: render reply ideas. Tapping one passes it to [onPickReply].
     */
    fun showReplies(replies: List<ReplyIdea>) {
        extraArea.removeAllViews()
        extraArea.addView(
            note("Tap karo, copy ho jayega:", DIM),
            LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        )
        replies.forEach { reply ->
            val item = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply {
                    cornerRadius = dp(14).toFloat()
                    setColor(SOFT)
                    setStroke(dp(1), BORDER)
                }
                addView(TextView(context).apply {
                    text = reply.text
                    setTextColor(TEXT)
                    textSize = 17f
                    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                })
                // The meaning line is only added when it has non-blank text.
                if (reply.meaning.isNotBlank()) {
                    addView(TextView(context).apply {
                        text = reply.meaning
                        setTextColor(DIM)
                        textSize = 13f
                        setTypeface(Typeface.DEFAULT, Typeface.ITALIC)
                    })
                }
                // The whole item is the tap target, not just its text.
                isClickable = true
                setOnClickListener { onPickReply(reply) }
            }
            extraArea.addView(
                item,
                LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) }
            )
        }
    }

    // This is the shared style for plain text in the smart-mode area; callers add a background or
    // padding where needed.
    private fun note(text: String, color: Int) = TextView(context).apply {
        this.text = text
        setTextColor(color)
        textSize = 14f
        setLineSpacing(0f, 1.15f)
        setPadding(0, dp(6), 0, 0)
    }

    // Only the header text changes; the status and result rows are left as they are.
    fun setHeader(text: String) {
        header.text = text
    }

    private fun setOriginal(text: String) {
        // Newlines are flattened so the preview reads as one run of text, limited to 160 by
        // TextOps.preview. Visibility below is decided on the raw text, so whitespace-only input
        // hides the row.
        val preview = TextOps.preview(text.replace('\n', ' '), 160)
        originalText.text = preview
        // Hide the original-text row when the source is empty.
        originalText.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    /** Whether the inline language picker is currently shown. */
    fun isPickerShowing(): Boolean = pickerHolder.visibility == View.VISIBLE

    /**
     * Swap the translation block for the inline [picker] (height [heightPx]).
     */
    fun showPicker(picker: LanguagePickerView, heightPx: Int) {
        // Clearing first keeps at most one picker child, so calling this again swaps in the new
        // picker.
        pickerHolder.removeAllViews()
        pickerHolder.addView(picker, FrameLayout.LayoutParams(MATCH_PARENT, heightPx))
        pickerHolder.visibility = View.VISIBLE
        // The picker takes the scroll area's place. hidePicker restores it and hides the status
        // line again.
        scroll.visibility = View.GONE
        status.text = "Translate into…"
        status.visibility = View.VISIBLE
    }

    /** Hide the picker and restore the translation view. */
    fun hidePicker() {
        // Returning early leaves the status line alone when no picker is shown, so a message set
        // by setStatus or showError survives this call.
        if (pickerHolder.visibility == View.GONE) return
        pickerHolder.removeAllViews()
        pickerHolder.visibility = View.GONE
        scroll.visibility = View.VISIBLE
        status.visibility = View.GONE
    }

    private fun button(label: String, onTap: () -> Unit, primary: Boolean = false) =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(TEXT)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setSingleLine()
            // Tight internal padding: four rounded buttons across one card
            setPadding(dp(4), dp(10), dp(4), dp(10))
            // Pill shape, ripple feedback on press. Primary actions
            // get the accent fill.
            val shape = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(if (primary) PRIMARY_BG else BUTTON_BG)
            }
            // This opaque drawable is the ripple mask and only defines the ripple's shape, so the
            // ripple is clipped to the pill's 18dp corners.
            val ripple = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(Color.WHITE) }
            // 0x40 alpha is about 25% white (64 of 255).
            background = RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), shape, ripple)
            isClickable = true
            isFocusable = false
            setOnClickListener { onTap() }
        }

    // Width 0 with weight 1 splits the row evenly among its buttons. With 3dp on each side,
    // neighbours are 6dp apart.
    private fun buttonParams() = LayoutParams(0, WRAP_CONTENT, 1f).apply {
        marginStart = dp(3); marginEnd = dp(3)
    }

    // The result is truncated to whole pixels. For example, 16dp at density 2.75 gives 44px.
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    companion object {
        private const val CARD_BG = 0xFF17171C.toInt()
        private const val PICKER_BG = 0xFF1F1F26.toInt()
        private const val BORDER = 0xFF2A2A33.toInt()
        private const val BUTTON_BG = 0xFF1F1F26.toInt()
        private const val PRIMARY_BG = 0xFF6D4AFF.toInt()
        private const val SOFT = 0xFF241D3D.toInt()
        private const val TEXT = 0xFFECECF1.toInt()
        private const val DIM = 0xFF9A9AA6.toInt()
        private const val ACCENT = 0xFFB39DFF.toInt()
    }
}
