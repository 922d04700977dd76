package com.syriza.tarjuman.keyboard

/**
 * An edit that can be undone.
 */
sealed class UndoAction {
    /**
     * Undo by restoring [original], the text that was replaced.
     */
    class ReplaceAll(val original: String) : UndoAction()

    /**
     * Undo a dictated insertion: [inserted] is the text that went in, and
     * [original] the text to put back in its place.
     */
    class Speech(val inserted: String, val original: String) : UndoAction()
}
