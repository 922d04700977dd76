package com.syriza.tarjuman.keyboard

/** Behavior classification for a key. */
enum class KeyType {
    /**
     * Key defaults to this type when none is given.
     */
    CHAR,         // inserts the key's output text
    SHIFT,
    BACKSPACE,
    ENTER,
    SPACE,
    MODE_CHANGE,
    SYMBOL_PAGE,
    GLOBE,
}
