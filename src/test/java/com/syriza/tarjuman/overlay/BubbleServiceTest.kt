/*
 * Tests BubbleService under Robolectric. Each service is started through BubbleService.start and
 * built from the intent that call queued, and its overlay windows are read from the shadow window
 * manager. Checks cover the foreground start and teardown, a tap toggling pick mode, a long press
 * opening TranslateActivity for clipboard text, and dragging with the position saved, including
 * clamping at the left edge. Pick mode is reset before each test because OverlayState is shared,
 * and every built service is destroyed after it.
 */
package com.syriza.tarjuman.overlay

import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.ui.TranslateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private val started = mutableListOf<ServiceController<BubbleService>>()

    /**
     * OverlayState lives across tests, so pick mode left on by one test would otherwise change the
     * next one.
     */
    @Before
    fun reset() = OverlayState.setPickMode(false)

    @After
    fun stop() = started.forEach { it.destroy() }

    private fun service(): ServiceController<BubbleService> {
        BubbleService.start(app)
        // Building from the intent start queued gives the service that same intent, as a real
        // start would.
        return Robolectric.buildService(BubbleService::class.java, shadowOf(app).nextStartedService).create()
            .also { started += it }
    }

    private fun views(s: Service) = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Service.WINDOW_SERVICE)).views

    /**
     * single() fails unless exactly one overlay window is attached.
     */
    private fun bubble() = views(service().get()).single()

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Events go straight to the view with one time for down and event, bypassing the window
        // manager's input path.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun startsInForegroundWithTheBubble() {
        val controller = service()
        assertTrue(BubbleService.isRunning())
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        assertEquals(1, views(controller.get()).size)
        controller.destroy()
        assertFalse(BubbleService.isRunning())
        // Destroying the service both clears the running flag and removes the bubble window.
        assertTrue(views(controller.get()).isEmpty())
    }

    @Test
    fun tapTogglesPickMode() {
        val v = bubble()
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_UP, 10f, 10f)
        assertTrue(OverlayState.pickMode.value)
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_UP, 10f, 10f)
        assertFalse(OverlayState.pickMode.value)
    }

    @Test
    fun longPressOpensTranslateFromClipboard() {
        val v = bubble()
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        // Holding the press for one second of main-looper time makes it a long press instead of a
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(v, MotionEvent.ACTION_UP, 10f, 10f)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TranslateActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(TranslateActivity.EXTRA_FROM_CLIPBOARD, false))
        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
        // The long press does not turn pick mode on.
        assertFalse(OverlayState.pickMode.value)
    }

    @Test
    fun dragMovesTheBubbleAndSavesItsPlace() {
        val prefs = Prefs(app)
        prefs.bubbleX = 20
        prefs.bubbleY = 30
        val v = bubble()
        touch(v, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(v, MotionEvent.ACTION_MOVE, 110f, 60f)
        touch(v, MotionEvent.ACTION_UP, 110f, 60f)
        val params = v.layoutParams as WindowManager.LayoutParams
        // A drag of (100, 50) from the saved (20, 30) moves the window to (120, 80), and the same
        // place is written back to prefs.
        assertEquals(120 to 80, params.x to params.y)
        assertEquals(120 to 80, prefs.bubbleX to prefs.bubbleY)
        assertFalse(OverlayState.pickMode.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A drag counts as neither a tap nor a long press: pick mode stays off and no activity
        // starts even after a second.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aDragPastTheLeftEdgeKeepsTheBubbleThereOnTheNextStart() {
        val prefs = Prefs(app)
        prefs.bubbleX = 20
        prefs.bubbleY = 30
        val v = bubble()
        touch(v, MotionEvent.ACTION_DOWN, 100f, 10f)
        touch(v, MotionEvent.ACTION_MOVE, 40f, 10f)
        touch(v, MotionEvent.ACTION_UP, 40f, 10f)
        // Moving 60 px left from x 20 would give -40, so x is stored as 0 while y stays 30.
        assertEquals(0 to 30, prefs.bubbleX to prefs.bubbleY)
        // A second service is built after the first is destroyed, so the clamped place must come
        // back from prefs.
        started.removeAt(0).destroy()
        val params = bubble().layoutParams as WindowManager.LayoutParams
        assertEquals(0 to 30, params.x to params.y)
    }
}
