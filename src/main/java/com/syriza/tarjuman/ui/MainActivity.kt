/*
 * Builds the whole setup screen in code as a scrolling column of cards: language choices,
 * language-pack downloads, a numbered setup checklist with a bubble switch, a try-it translator
 * and tips. Every coroutine runs in one MainScope that is cancelled in onDestroy, and downloadJob
 * keeps downloads to one at a time. Each setup step registers an isDone check in steps. refresh
 * reruns those checks, relabels the language buttons, syncs the bubble switch and service, and
 * rewrites the download status. The view fields are lateinit and assigned while onCreate builds
 * the cards, so refresh must not run before onCreate has finished.
 */
package com.syriza.tarjuman.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.syriza.tarjuman.R
import com.syriza.tarjuman.core.LanguagePicker
import com.syriza.tarjuman.core.Languages
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.core.SmartTranslator
import com.syriza.tarjuman.core.TranslatorEngine
import com.syriza.tarjuman.keyboard.TarjumanKeyboard
import com.syriza.tarjuman.overlay.BubbleService
import com.syriza.tarjuman.overlay.TarjumanAccessibilityService

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** One place to set up: download languages, grant permissions, enable the keyboard, start the bubble. */
class MainActivity : AppCompatActivity() {

    /**
     * MainScope dispatches on the main thread, so coroutine bodies here update views directly;
     * onDestroy cancels it, which cancels any download or lookup still running.
     */
    private val scope = MainScope()
    private lateinit var prefs: Prefs

    private lateinit var targetButton: MaterialButton
    private lateinit var sendLangButton: MaterialButton
    private lateinit var myLangButton: MaterialButton
    private lateinit var downloadStatus: TextView
    private lateinit var downloadProgress: ProgressBar
    private lateinit var downloadButton: MaterialButton
    /**
     * Handle of the latest download; a finished job left here counts as idle because both download
     * and refreshDownloaded test isActive rather than null.
     */
    private var downloadJob: Job? = null

    private lateinit var bubbleSwitch: MaterialSwitch
    private lateinit var testInput: EditText
    private lateinit var testResult: TextView
    private lateinit var testInfo: TextView

    /**
     * One checklist row: its status mark, the text colour the mark had when created (restored by
     * refresh when the step is not done), and the check that decides whether it is done.
     */
    private class Step(val status: TextView, val defaultColor: Int, val isDone: () -> Boolean)
    /**
     * Filled by addStep while setupCard runs; refresh walks it in the same order.
     */
    private val steps = mutableListOf<Step>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        val content = vertical(16)
        content.add(text(getString(R.string.app_name), sp = 28f, bold = true))
        content.add(
            text(
                "Tap any message in any app to translate it, and type or speak in your language " +
                    "with the Tarjuman keyboard. Free, works offline after the language packs download.",
                sp = 14f,
                muted = true,
            ),
            dpTop = 4,
        )

        /**
         * The cards must be built here, before any refresh, because building them assigns the
         * lateinit views that refresh reads.
         */
        content.add(languagesCard(), dpTop = 12)
        content.add(downloadCard(), dpTop = 4)
        content.add(setupCard(), dpTop = 4)
        content.add(testCard(), dpTop = 4)
        content.add(tipsCard(), dpTop = 4)

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
        setContentView(scroll)
    }

    /**
     * Runs on every return to the screen, including coming back from the settings pages the setup
     * steps open, so the ✓ marks and bubble state are rechecked each time.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // ---------------------------------------------------------------- languages

    private fun languagesCard(): View {
        val body = vertical(16)
        body.add(text("Zabaanein", sp = 18f, bold = true))
        body.add(text("Aane wale messages is zabaan mein dikhein:", sp = 14f, muted = true), dpTop = 8)

        // Picking a language saves it, adds it to recents, relabels the buttons through refresh,
        // then fetches its pack if missing.
        targetButton = button("") {
            LanguagePicker.show(this, "Translate messages into", prefs.recentTargets, prefs.targetLang) { lang ->
                prefs.targetLang = lang.code
                prefs.addRecent(lang.code)
                refresh()
                offerDownload(lang.code)
            }
        }
        body.add(targetButton, dpTop = 4)

        body.add(
            text("Mera jawab is zabaan mein jaye (bubble ko daba kar rakho, jawab suggest):", sp = 14f, muted = true),
            dpTop = 12,
        )
        sendLangButton = button("") {
            LanguagePicker.show(this, "Jawab is zabaan mein", prefs.recentTargets, prefs.sendLang) { lang ->
                prefs.sendLang = lang.code
                prefs.addRecent(lang.code)
                refresh()
                offerDownload(lang.code)
            }
        }
        body.add(sendLangButton, dpTop = 4)

        body.add(text("Main kaunsi zabaan likhta / bolta hoon:", sp = 14f, muted = true), dpTop = 12)
        myLangButton = button("", outlined = true) {
            // Unlike the other two pickers, this one shows no recent list and does not add the
            // choice to recents.
            LanguagePicker.show(this, "My language", emptyList(), prefs.myLang) { lang ->
                prefs.myLang = lang.code
                refresh()
                offerDownload(lang.code)
            }
        }
        body.add(myLangButton, dpTop = 4)

        return card(body)
    }

    /**
     * English is always requested alongside the chosen code; e.g. picking "fa" asks for ["fa",
     * "en"], and download skips whichever is already present. If another download is running,
     * download only shows a toast, so the pick is not queued.
     */
    private fun offerDownload(code: String) {
        scope.launch {
            if (!TranslatorEngine.isDownloaded(code)) {
                download(listOf(code, "en"))
            }
        }
    }

    // ---------------------------------------------------------------- downloads

    private fun downloadCard(): View {
        val body = vertical(16)
        body.add(text("Language packs", sp = 18f, bold = true))
        body.add(
            text(
                "Each language downloads once (about 30 MB) and then works without internet. " +
                    "Use Wi-Fi if you can.",
                sp = 14f,
                muted = true,
            ),
            dpTop = 4,
        )

        // Horizontal determinate bar on a 0–100 scale, hidden until a download starts and hidden
        // again in download's finally block.
        downloadProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }
        body.add(downloadProgress, dpTop = 8)
        downloadStatus = text("", sp = 14f)
        body.add(downloadStatus, dpTop = 4)

        downloadButton = button("Download Urdu, Persian, Arabic, English") {
            download(Languages.PREFETCH)
        }
        body.add(downloadButton, dpTop = 8)
        body.add(
            button("Download another language", outlined = true) {
                LanguagePicker.show(this, "Download language", prefs.recentTargets, null) { lang ->
                    download(listOf(lang.code, "en"))
                }
            },
            dpTop = 4,
        )

        return card(body)
    }

    /**
     * Public so code outside this screen can start a download. A second call while downloadJob is
     * active is refused with a toast rather than queued.
     */
    fun download(codes: List<String>) {
        if (downloadJob?.isActive == true) {
            toast("A download is already running")
            return
        }
        downloadJob = scope.launch {
            // The button is disabled and the bar shown inside the coroutine; the finally block
            // below restores both whether the download succeeds, fails or is cancelled.
            downloadButton.isEnabled = false
            downloadProgress.visibility = View.VISIBLE
            try {
                // Duplicates and packs already on the phone are dropped first; e.g. ["ur", "en",
                // "en"] with English present becomes ["ur"].
                val missing = codes.distinct().filter { !TranslatorEngine.isDownloaded(it) }
                if (missing.isEmpty()) {
                    downloadStatus.text = "Already downloaded ✓"
                } else {
                    TranslatorEngine.download(missing) { done, total, label ->
                        downloadProgress.progress = if (total == 0) 100 else done * 100 / total
                        downloadStatus.text = if (label != null)
                            "Downloading $label… (${done + 1} of $total). Keep the app open."
                        else
                            "Done ✓"
                    }
                }
                // Only after success, so a failure message stays in view.
                refreshDownloaded()
            } catch (e: Exception) {
                // A null exception message falls back to the internet hint.
                downloadStatus.text = "Download failed: ${e.message ?: "check your internet"}. Tap to try again."
            } finally {
                downloadButton.isEnabled = true
                downloadProgress.visibility = View.GONE
            }
        }
    }

    /**
     * Runs in its own coroutine, so callers return at once; the status lists the downloaded packs
     * in Languages.ordered() order by English name.
     */
    private fun refreshDownloaded() {
        scope.launch {
            val have = TranslatorEngine.downloadedLanguages()
            // Checked after the suspending lookup, so a download that is still active keeps its
            // progress text. A successful one has its last message replaced by the list.
            if (downloadJob?.isActive != true) {
                downloadStatus.text = if (have.isEmpty())
                    "No language packs yet."
                else
                    "On this phone: " + Languages.ordered()
                        .filter { it.code in have }
                        .joinToString(", ") { it.englishName }
            }
        }
    }

    // ------------------------------------------------------------------ setup

    private fun setupCard(): View {
        val body = vertical(16)
        body.add(text("Setup (one time)", sp = 18f, bold = true))
        body.add(text("Do these steps in order. A ✓ shows when a step is done.", sp = 14f, muted = true), dpTop = 4)

        addStep(
            body,
            "1. Allow microphone",
            "For speaking in the keyboard.",
            isDone = { hasPermission(Manifest.permission.RECORD_AUDIO) },
        ) { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1) }

        // The notification permission exists only from Android 13, so on older versions this step
        // is not added and the visible numbering goes from 1 to 3. No result callback is used
        // here; the mark changes on the next refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addStep(
                body,
                "2. Allow notifications",
                "Needed to keep the floating bubble running.",
                isDone = { hasPermission(Manifest.permission.POST_NOTIFICATIONS) },
            ) { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2) }
        }

        // Done when any enabled input method belongs to this package.
        addStep(
            body,
            "3. Turn on Tarjuman Keyboard",
            "Switch on \"Tarjuman Keyboard\" in the list.",
            isDone = ::keyboardEnabled,
        ) { open(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }

        // Opens the system keyboard picker dialog rather than a settings page.
        addStep(
            body,
            "4. Choose Tarjuman Keyboard",
            "Pick it as the keyboard you type with.",
            isDone = ::keyboardSelected,
        ) { (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() }

        // The package URI opens the overlay permission page for this app instead of the list of
        // all apps.
        addStep(
            body,
            "5. Allow display over other apps",
            "Lets the floating bubble appear on WhatsApp and other apps.",
            isDone = ::canDrawOverlays,
        ) { open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }

        addStep(
            body,
            "6. Turn on tap to translate",
            "In Accessibility, open \"Installed apps\" or \"Downloaded apps\", " +
                "then Tarjuman, and switch it on. If Android says \"Restricted setting\", " +
                "open App info for Tarjuman, tap ⋮ and Allow restricted settings.",
            isDone = ::accessibilityOn,
        ) { open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }

        // Shown only on Android 13 and later, matching the restricted-settings hint in step 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            body.add(
                button("Open App info (for restricted settings)", outlined = true) {
                    open(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                },
                dpTop = 4,
            )
        }

        val bubbleRow = horizontal()
        val bubbleLabel = vertical()
        bubbleLabel.add(text("7. Floating bubble", sp = 16f, bold = true))
        bubbleLabel.add(
            text(
                "Tap the bubble, then tap any message. Long-press the bubble to translate copied text.",
                sp = 13f,
                muted = true,
            ),
        )
        bubbleRow.add(bubbleLabel, weight = 1f)
        // A checked-change listener also fires when refresh sets isChecked, so onBubbleSwitch must
        // tolerate calls where nothing changed.
        bubbleSwitch = MaterialSwitch(this).apply {
            setOnCheckedChangeListener { _, checked -> onBubbleSwitch(checked) }
        }
        bubbleRow.add(bubbleSwitch)
        body.add(bubbleRow, dpTop = 16)

        return card(body)
    }

    /**
     * Builds one checklist row (status mark, title and help, Open button) and registers its check
     * for refresh.
     */
    private fun addStep(
        body: LinearLayout,
        title: String,
        help: String,
        isDone: () -> Boolean,
        action: () -> Unit,
    ) {
        val row = horizontal()
        val status = text("", sp = 20f)
        status.minWidth = dp(32)
        row.add(status)
        val textCol = vertical()
        textCol.add(text(title, sp = 16f, bold = true))
        textCol.add(text(help, sp = 13f, muted = true))
        row.add(textCol, weight = 1f)
        row.add(button("Open", outlined = true) { action() })
        body.add(row, dpTop = 12)
        // The colour is read before refresh ever recolours the mark, so it is the original
        // default.
        steps.add(Step(status, status.currentTextColor, isDone))
    }

    /**
     * Handles both user taps and programmatic changes of the switch.
     */
    private fun onBubbleSwitch(checked: Boolean) {
        val running = BubbleService.isRunning()
        // Nothing to do when both the running service and the saved setting already match the switch.
        if (checked == running && checked == prefs.bubbleEnabled) return

        if (checked) {
            // Turning on without overlay permission flips the switch back and saves nothing; that
            // flip re-enters this method with false.
            if (!canDrawOverlays()) {
                bubbleSwitch.isChecked = false
                toast("First allow \"Display over other apps\" (step 5)")
                return
            }
            // Missing accessibility only warns; the bubble still starts.
            if (!accessibilityOn()) {
                toast("Also turn on tap to translate (step 6) so you can tap messages")
            }
            prefs.bubbleEnabled = true
            BubbleService.start(this)
        } else {
            prefs.bubbleEnabled = false
            BubbleService.stop(this)
        }
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun keyboardEnabled(): Boolean {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        return imm.enabledInputMethodList.any { it.packageName == packageName }
    }

    /**
     * DEFAULT_INPUT_METHOD holds a "package/class" component string; e.g.
     * "com.syriza.tarjuman/.keyboard.TarjumanKeyboard" passes both the package prefix and the
     * class-name suffix. A null setting becomes "" and fails.
     */
    private fun keyboardSelected(): Boolean {
        val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: ""
        return current.startsWith("$packageName/") && current.endsWith(TarjumanKeyboard::class.java.simpleName)
    }

    private fun canDrawOverlays(): Boolean = Settings.canDrawOverlays(this)

    /**
     * A running service answers at once; otherwise the colon-separated
     * ENABLED_ACCESSIBILITY_SERVICES setting is searched for any entry from this package, with a
     * null setting treated as none.
     */
    private fun accessibilityOn(): Boolean {
        if (TarjumanAccessibilityService.isRunning()) return true
        // Otherwise look for this package in the system's list of enabled services.
        val enabled = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        return enabled.split(':').any { it.startsWith("$packageName/") }
    }

    // ------------------------------------------------------------------- test

    private fun testCard(): View {
        val body = vertical(16)
        body.add(text("Try it", sp = 18f, bold = true))

        testInput = EditText(this).apply {
            hint = "Type or paste text in any language"
            // Multi-line flag keeps pasted paragraphs intact; minLines only sets the starting
            // height.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
        }
        body.add(testInput, dpTop = 8)

        val row = horizontal()
        row.add(button("Translate") { runTest() }, weight = 1f)
        row.add(
            button("Copy", outlined = true) {
                // Blank results are not copied.
                val text = testResult.text?.toString().orEmpty()
                if (text.isNotBlank()) copy(text)
            },
        )
        body.add(row, dpTop = 4)

        testInfo = text("", sp = 13f, muted = true)
        body.add(testInfo, dpTop = 8)
        testResult = text("", sp = 18f)
        testResult.setTextIsSelectable(true)
        body.add(testResult, dpTop = 4)
        return card(body)
    }

    /**
     * Reads the target language at tap time and clears the previous result before translating.
     */
    private fun runTest() {
        val input = testInput.text?.toString().orEmpty()
        if (input.isBlank()) {
            toast("Type something first")
            return
        }
        val target = prefs.targetLang
        testInfo.text = "Translating…"
        testResult.text = ""
        scope.launch {
            try {
                // onStatus lets the translator show progress text in testInfo while it works.
                val translation = SmartTranslator.translate(
                    this@MainActivity, input, target,
                    onStatus = { msg -> testInfo.text = msg },
                )
                // Shows source and target names, with a note when the detected source already
                // equals the target.
                testInfo.text =
                    "${Languages.nameOf(translation.sourceLang)} → ${Languages.nameOf(translation.targetLang)}" +
                    (if (translation.sourceLang == translation.targetLang) "  (already in this language)" else "")
                testResult.setDirectionalText(translation.translated)
            } catch (e: Exception) {
                testInfo.text = "Could not translate: ${e.message}"
            }
            // Runs after success or failure, so the download status is re-read either way.
            refreshDownloaded()
        }
    }

    // ------------------------------------------------------------------- tips

    private fun tipsCard(): View {
        val body = vertical(16)
        body.add(text("Other ways to translate", sp = 18f, bold = true))
        body.add(
            text(
                "• Select text in any app and choose \"Translate with Tarjuman\" from the menu " +
                    "(tap ⋮ if you don't see it). In a text box you can replace your text with the translation.\n" +
                    "• Share text to Tarjuman from any app.\n" +
                    "• Copy a message, then long-press the floating bubble.",
                sp = 14f,
            ),
            dpTop = 4,
        )
        return card(body)
    }

    // ---------------------------------------------------------------- refresh

    private fun refresh() {
        // Button labels are rebuilt from prefs each time, so a language picked in a dialog shows
        // immediately.
        targetButton.text = "Dikhao: " + Languages.get(prefs.targetLang).label
        sendLangButton.text = "Bhejo: " + Languages.get(prefs.sendLang).label
        myLangButton.text = "Meri zabaan: " + Languages.get(prefs.myLang).label
        steps.forEach { step ->
            val done = try {
                step.isDone()
            } catch (e: Exception) {
                false
            }
            step.status.text = if (done) "✓" else "○"
            step.status.setTextColor(
                if (done) ContextCompat.getColor(this, R.color.brand_light) else step.defaultColor,
            )
        }
        // The switch shows on while the bubble runs, or when it is enabled and allowed to draw.
        bubbleSwitch.isChecked = BubbleService.isRunning() || (prefs.bubbleEnabled && canDrawOverlays())
        // Restart the bubble if it is enabled and allowed but not running.
        if (prefs.bubbleEnabled && !BubbleService.isRunning() && canDrawOverlays()) {
            BubbleService.start(this)
        }
        refreshDownloaded()
    }

    /**
     * Falls back to the main settings page when no activity handles the intent, and to a toast if
     * even that fails.
     */
    private fun open(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (e2: Exception) {
                toast("Could not open settings")
            }
        }
    }

    private fun copy(t: String) {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The clip is labelled "Tarjuman" and holds plain text only.
        cm.setPrimaryClip(ClipData.newPlainText("Tarjuman", t))
        toast("Copied")
    }

    /**
     * Short toast used for every notice on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
