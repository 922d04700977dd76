package com.syriza.tarjuman

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.URL
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (advancing its clock) until [cond] holds. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

/** The AI server stand-in on the address that BuildConfig.AI_SERVER_URL gives. */
object TestAi {
    private var server: HttpServer? = null

    fun start() {
        if (server == null) server = aiserver.AiServer.start(URL(BuildConfig.AI_SERVER_URL).port)
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
