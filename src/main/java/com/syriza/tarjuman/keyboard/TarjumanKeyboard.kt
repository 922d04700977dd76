package com.syriza.tarjuman.keyboard

import android.inputmethodservice.InputMethodService

// PLACEHOLDER, replaced by the keyboard work.
class TarjumanKeyboard : InputMethodService()
