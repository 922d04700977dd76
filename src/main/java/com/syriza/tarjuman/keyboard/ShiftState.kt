package com.syriza.tarjuman.keyboard

/**
 * Shift/caps state: off, one-shot, or locked. Shown on the shift key.
 */
enum class ShiftState { OFF, ONCE, LOCK }
