/*
 * Runs as a foreground service that puts a round button into an overlay window above other apps.
 * onTouch uses the system touch slop and long-press timeout to tell a tap, a long press and a drag
 * apart. A tap flips OverlayState pick mode, a long press opens TranslateActivity on the
 * clipboard, and a drag moves the window and saves its place in Prefs on release. onCreate first
 * makes the service foreground, then adds the bubble, then sets running, which onDestroy clears.
 */
package com.syriza.tarjuman.overlay

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.syriza.tarjuman.R
import com.syriza.tarjuman.core.Prefs
import com.syriza.tarjuman.ui.TranslateActivity
import com.syriza.tarjuman.ui.dp
import kotlin.math.hypot

/**
 * Foreground service holding the floating bubble over other apps: a tap turns pick mode on or
 * off, a long press translates the clipboard, a drag moves the bubble and remembers its place.
 */
class BubbleService : Service() {

    private lateinit var wm: WindowManager
    private lateinit var prefs: Prefs
    private var bubble: View? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The raw touch point and the window position at ACTION_DOWN; each move places the window at
     * the start position plus the finger's offset from this point.
     */
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0
    /**
     * dragging is set once movement passes the touch slop, and longPressed once the long-press
     * runnable has run; both reset on each ACTION_DOWN and decide what ACTION_UP does.
     */
    private var dragging = false
    private var longPressed = false

    /**
     * Posted on ACTION_DOWN and removed when a drag starts or the finger lifts, so it fires only
     * if the finger stays put past the timeout; NEW_TASK is needed to start an activity from a
     * Service.
     */
    private val longPress = Runnable {
        longPressed = true
        startActivity(
            Intent(this, TranslateActivity::class.java)
                .putExtra(TranslateActivity.EXTRA_FROM_CLIPBOARD, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
        startForeground()
        addBubble()
        running = true
    }

    override fun onDestroy() {
        running = false
        // Drops a pending long press so it cannot open the activity after the service is gone.
        handler.removeCallbacks(longPress)
        bubble?.let { wm.removeView(it) }
        bubble = null
        super.onDestroy()
    }

    /**
     * From Android O the notification needs a channel; from Android 14 (UPSIDE_DOWN_CAKE) the
     * foreground service type is passed explicitly.
     */
    private fun startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Bubble", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_translate)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Bubble on: tap it, then tap a message to translate")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun addBubble() {
        val size = dp(56)
        val view = ImageView(this).apply {
            setImageResource(R.drawable.ic_translate)
            val pad = dp(14)
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, R.color.brand))
            }
            elevation = dp(6).toFloat()
            setOnTouchListener { v, e -> onTouch(v, e) }
        }
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE before it.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        }
        // FLAG_NOT_FOCUSABLE keeps key input with the app below; the window is only the 56 dp
        // square, so touches elsewhere reach that app.
        val params = WindowManager.LayoutParams(
            size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // Never dragged: the right edge, a third of the way down.
            val metrics = resources.displayMetrics
            // For example, on a 1080 × 2400 screen at density 2.625, size is 147 px, so an
            // undragged bubble starts at x 933, y 800.
            x = if (prefs.bubbleX >= 0) prefs.bubbleX else metrics.widthPixels - size
            y = if (prefs.bubbleY >= 0) prefs.bubbleY else metrics.heightPixels / 3
        }
        wm.addView(view, params)
        bubble = view
    }

    private fun onTouch(view: View, e: MotionEvent): Boolean {
        val params = view.layoutParams as WindowManager.LayoutParams
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.rawX; downY = e.rawY
                startX = params.x; startY = params.y
                dragging = false; longPressed = false
                // onTouch returns true for every event, so the view's own click and long-click
                // handling never runs and the long press is timed here instead.
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downX
                val dy = e.rawY - downY
                // Compares the straight-line distance from the down point with the scaled slop;
                // for example, with a 24 px slop, dx 15 and dy 20 give 25 and start a drag, which
                // lasts until the next ACTION_DOWN.
                if (!dragging && hypot(dx, dy) > ViewConfiguration.get(this).scaledTouchSlop) {
                    dragging = true
                    handler.removeCallbacks(longPress)
                }
                if (dragging) {
                    // Never negative: Prefs reads a negative place as "never dragged".
                    params.x = (startX + dx.toInt()).coerceAtLeast(0)
                    params.y = (startY + dy.toInt()).coerceAtLeast(0)
                    wm.updateViewLayout(view, params)
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                // The place is written once per drag, at release, rather than on each move.
                if (dragging) {
                    prefs.bubbleX = params.x
                    prefs.bubbleY = params.y
                } else if (!longPressed) {
                    OverlayState.setPickMode(!OverlayState.pickMode.value)
                }
            }
        }
        return true
    }

    companion object {
        private const val CHANNEL = "bubble"
        private const val NOTIFICATION_ID = 1

        /**
         * Volatile makes the writes in onCreate and onDestroy visible to isRunning on any thread.
         */
        @Volatile
        private var running = false

        fun isRunning() = running

        /**
         * On Android O and later, startForegroundService requires the service to call
         * startForeground soon, which onCreate does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, BubbleService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BubbleService::class.java))
        }
    }
}
