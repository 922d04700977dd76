package com.syriza.tarjuman.core

/** Which engine produced a translation. */
enum class Engine { AI, OFFLINE }
