/*
 * Drives MainActivity under Robolectric and checks its cards, language picking, pack downloads,
 * the try-it translator, the setup steps and the bubble switch, all through the view tree rather
 * than by ids. Views are found by how their text starts, through find and all, and pick answers
 * the language dialog by searching and clicking its first row. Prefs is written before launch
 * where labels must come from it. Tests that translate start or stop TestAi first, then poll with
 * waitFor until the expected text appears, since the work finishes after the click returns.
 */
package com.syriza.tarjuman.ui

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.mlkit.common.model.RemoteModelManager
import com.syriza.tarjuman.TestAi
import com.syriza.tarjuman.core.LanguagePickerView
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.core.TranslatorEngine
import com.syriza.tarjuman.overlay.BubbleService
import com.syriza.tarjuman.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** Every view under this one, itself first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

/** The TextView (or button) whose text starts with [s], if any. */
fun View.find(s: String) = all().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(s) }

/** Picks the first language matching [query] in the latest picker dialog; gives the marked row. */
fun pick(query: String): String? {
    // single() fails the test when the latest dialog holds no picker or more than one, so each
    // call expects exactly one open picker.
    val picker = ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<LanguagePickerView>().single()
    // The marked row is read before the search changes the list, so it names the language that was
    // current when the dialog opened, e.g. "✓ Roman Urdu" before "turk" picks Turkish.
    val marked = (0 until picker.list.count).map { picker.list.getItemAtPosition(it) as String }.find { it.startsWith("✓") }
    picker.search.setText(query)
    // Position 0 is the first row left after the search filters the list; the view and id
    // arguments go unused here.
    picker.list.performItemClick(null, 0, 0)
    return marked
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Prefs over the same application the activity runs in, so values set here before launch are
     * what the activity reads, and its writes can be checked afterwards.
     */
    private val prefs = Prefs(app)

    /**
     * setup() takes the activity through create, start and resume to visible, so its views exist
     * and are laid out before any lookup.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Lookups start at the window's decor view, so every view the activity shows is searched.
     */
    private val MainActivity.root get() = window.decorView

    @Test
    fun opensWithCardsAndLabelsFromPrefs() {
        // The three prefs feed the three language buttons (target to Dikhao, send to Bhejo, my
        // language to Meri zabaan), each shown with Language.label, so English alone appears where
        // the native name is the same.
        prefs.targetLang = "fa"
        prefs.sendLang = "ar"
        prefs.myLang = "en"
        val root = launch().get().root
        listOf(
            "Zabaanein", "Language packs", "Setup (one time)", "Try it", "Other ways to translate",
            "Dikhao: Persian · فارسی", "Bhejo: Arabic · العربية", "Meri zabaan: English",
        ).forEach { assertEquals(it, root.find(it)?.text.toString()) }
    }

    @Test
    fun pickingALanguageSavesItRelabelsAndDownloadsItsPack() {
        // With the Turkish pack gone first, the pack list can name Turkish at the end only because
        // picking it downloaded the pack.
        runBlocking { TranslatorEngine.delete("tr") }
        val root = launch().get().root
        root.find("Dikhao:")!!.performClick()
        // The ✓ row is the target in effect when the dialog opened, before the pick replaced it.
        assertEquals("✓ Roman Urdu", pick("turk"))
        assertEquals("tr", prefs.targetLang)
        // The recent list holds only the picked code, with no earlier target added.
        assertEquals(listOf("tr"), prefs.recentTargets)
        assertEquals("Dikhao: Turkish · Türkçe", root.find("Dikhao:")!!.text.toString())
        // The download runs after the click returns, so the test polls until the pack list names
        // Turkish.
        waitFor { root.find("On this phone:")?.text?.contains("Turkish") == true }
    }

    @Test
    fun packDownloadEndsInListAndASecondOneIsRefused() {
        runBlocking { TranslatorEngine.delete("fa") }
        val root = launch().get().root
        val button = root.find("Download Urdu")!!
        button.performClick()
        // The second click comes while the first download is still running, so it must be refused
        // with a toast rather than start another.
        button.performClick()
        assertEquals("A download is already running", ShadowToast.getTextOfLatestToast())
        // The pack line is polled until the download ends and it reads all four names in this
        // order.
        waitFor { root.find("On this phone: Persian, Arabic, Urdu, English") != null }
    }

    @Test
    fun aFailedPackDownloadKeepsItsMessage() {
        runBlocking { TranslatorEngine.delete("fa") }
        // The stand-in's model set refuses to grow, as a download does with no connection.
        val manager = RemoteModelManager.getInstance()
        // downloaded is a private field of the manager instance, reached through reflection so the
        // test can swap the set.
        val field = manager.javaClass.getDeclaredField("downloaded").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val packs = field.get(manager) as MutableSet<String>
        // Delegation keeps every other set operation and makes only add throw, so the download
        // fails just where it would record the pack.
        field.set(manager, object : MutableSet<String> by packs {
            override fun add(element: String): Boolean = throw IOException("no network")
        })
        try {
            val root = launch().get().root
            root.find("Download Urdu")!!.performClick()
            // A few idle passes let the failure reach the main thread and relabel the button; no
            // clock advance is needed.
            repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
            assertNotNull(root.find("Download failed: no network. Tap to try again."))
        } finally {
            // The original set goes back in finally, so the throwing set does not outlive this
            // test even when an assertion fails.
            field.set(manager, packs)
        }
    }

    @Test
    fun tryItTranslatesAndCopiesAndRefusesBlankInput() {
        TestAi.start()
        val root = launch().get().root
        // With the field still empty the first click must toast and not start a translation.
        root.find("Translate")!!.performClick()
        assertEquals("Type something first", ShadowToast.getTextOfLatestToast())
        root.all().filterIsInstance<EditText>().single().setText("hello")
        root.find("Translate")!!.performClick()
        // The server answers with the text prefixed by the target code in brackets, so "[ur-roman]
        // hello" shows the English input went to Roman Urdu.
        waitFor { root.find("[ur-roman] hello") != null }
        assertNotNull(root.find("English → Roman Urdu"))
        root.find("Copy")!!.performClick()
        // The copy is checked on the system clipboard, through the first item of its primary clip.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("[ur-roman] hello", clip.getItemAt(0).text)
    }

    @Test
    fun tryItShowsTheErrorWhenNoEngineCanTranslate() {
        // With the AI server down and digits only as input, the test expects the
        // language-detection error, shown after "Could not translate:".
        TestAi.stop()
        val root = launch().get().root
        root.all().filterIsInstance<EditText>().single().setText("123")
        root.find("Translate")!!.performClick()
        waitFor { root.find("Could not translate: Could not detect the language of this text") != null }
    }

    @Test
    fun setupStepShowsCheckOnceItHoldsAndOpenStartsItsSettings() {
        val controller = launch()
        // The step row is two parents above its title; its first child is the status mark and its
        // third the open button, the indexes the checks below rely on.
        val row = controller.get().root.find("5. Allow display over other apps")!!.parent.parent as ViewGroup
        val status = row.getChildAt(0) as TextView
        assertEquals("○", status.text.toString())
        ShadowSettings.setCanDrawOverlays(true)
        // Pause then resume must re-read the permission, so the mark turns to ✓ without
        // relaunching.
        controller.pause().resume()
        assertEquals("✓", status.text.toString())
        row.getChildAt(2).performClick()
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The overlay settings intent carries this app's package as a package: URI.
        assertEquals("package:com.syriza.tarjuman", intent.dataString)
    }

    @Test
    fun openFallsBackToSettingsThenToAToast() {
        val activity = launch().get()
        // checkActivities(true) makes starting an activity that nothing resolves fail, so the
        // first click finds no handler and shows the toast.
        shadowOf(app).checkActivities(true)
        val open = (activity.root.find("3. Turn on")!!.parent.parent as ViewGroup).getChildAt(2)
        open.performClick()
        assertEquals("Could not open settings", ShadowToast.getTextOfLatestToast())
        // The package and class names are arbitrary; only the entry's presence matters, letting
        // the general settings intent resolve on the second click.
        val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "S" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
        open.performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun setupChecksReadKeyboardAndAccessibilitySettings() {
        val cr = app.contentResolver
        Settings.Secure.putString(cr, Settings.Secure.DEFAULT_INPUT_METHOD, "com.syriza.tarjuman/.keyboard.TarjumanKeyboard")
        // The enabled services value is a colon-separated list with this app's service second, so
        // the check must search the list rather than match the whole string.
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.other/.A:com.syriza.tarjuman/.overlay.TarjumanAccessibilityService")
        val root = launch().get().root
        // Reads the status mark of the step whose title starts with title, from the same row
        // layout as above.
        fun status(title: String) = ((root.find(title)!!.parent.parent as ViewGroup).getChildAt(0) as TextView).text.toString()
        assertEquals("✓", status("4. Choose"))
        assertEquals("✓", status("6. Turn on"))
    }

    @Test
    fun bubbleSwitchNeedsOverlayPermissionThenStartsTheBubble() {
        val activity = launch().get()
        val switch = activity.root.all().filterIsInstance<MaterialSwitch>().single()
        // The first click comes without overlay permission, so the switch must stay off and
        // nothing be saved.
        switch.performClick()
        assertEquals("First allow \"Display over other apps\" (step 5)", ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked)
        assertFalse(prefs.bubbleEnabled)
        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        assertTrue(switch.isChecked)
        assertTrue(prefs.bubbleEnabled)
        assertEquals("Also turn on tap to translate (step 6) so you can tap messages", ShadowToast.getTextOfLatestToast())
        // The service start is read from the application shadow, where the activity's startService
        // call is recorded.
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }
}
