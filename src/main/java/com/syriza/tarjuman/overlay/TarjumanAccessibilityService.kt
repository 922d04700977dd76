package com.syriza.tarjuman.overlay

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

// PLACEHOLDER, replaced by the tap-to-translate work.
class TarjumanAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        fun isRunning() = false
    }
}
