package com.syriza.tarjuman.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Process-wide signal telling whether "pick a sentence" mode is active.
object OverlayState {
    private val _pickMode = MutableStateFlow(false)
    /**
     * Read-only view of the flag; only setPickMode, which is internal to this module, changes it.
     */
    val pickMode: StateFlow<Boolean> = _pickMode

    internal fun setPickMode(active: Boolean) {
        _pickMode.value = active
    }
}
