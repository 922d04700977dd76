package com.syriza.tarjuman.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// PLACEHOLDER, replaced by the bubble work.
class BubbleService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun isRunning() = false
        fun start(context: Context) {}
        fun stop(context: Context) {}
    }
}
