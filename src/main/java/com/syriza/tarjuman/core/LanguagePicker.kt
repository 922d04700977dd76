/*
 * Wraps a LanguagePickerView in an AlertDialog with a title and a Cancel button; a pick dismisses
 * the dialog before passing the language on.
 */
package com.syriza.tarjuman.core

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** The language picker in a dialog; the dialog closes on a pick. */
object LanguagePicker {

    fun show(
        context: Context,
        title: String,
        recents: List<String>,
        current: String?,
        onPick: (Language) -> Unit,
    ): AlertDialog {
        // lateinit lets the pick callback refer to a dialog that is built after its view; the
        // callback only runs on a tap, once show() has assigned it.
        lateinit var dialog: AlertDialog
        val picker = LanguagePickerView(context, recents, current) { lang ->
            dialog.dismiss()
            onPick(lang)
        }
        // For example, a 1600 px screen gives a minimum of 960 px, so the dialog keeps its size
        // even when the filter leaves few rows.
        picker.minimumHeight = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(picker)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return dialog
    }
}
