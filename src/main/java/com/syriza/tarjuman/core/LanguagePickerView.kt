/*
 * Lays out a search EditText above a ListView of language labels. The full order comes once from
 * Languages.orderedWithRecents. Each text change filters it into shown and refills the adapter. A
 * row tap looks up shown at the same position, so shown and the adapter's rows are always replaced
 * together in show.
 */
package com.syriza.tarjuman.core

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

/**
 * Language picker: a search box over a list of [Languages.orderedWithRecents], the [current]
 * language marked. A tap on a row hands its language to [onPick].
 */
class LanguagePickerView(
    context: Context,
    recents: List<String>,
    current: String?,
    private val onPick: (Language) -> Unit,
) : LinearLayout(context) {

    private val all = Languages.orderedWithRecents(recents)
    /**
     * The code goes through Languages.find, so an unknown current code gives null and no row gets
     * the check mark.
     */
    private val currentCode = current?.let { Languages.find(it)?.code }
    private var shown: List<Language> = all

    val search = EditText(context).apply {
        hint = "Search"
        setSingleLine()
    }
    val list = ListView(context)
    private val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

    init {
        orientation = VERTICAL
        addView(search, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the list all the space left under the search box.
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> onPick(shown[position]) }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = show(s?.toString().orEmpty())
        })
        // Fills the list before any typing, with the empty query passed to Languages.filter.
        show("")
    }

    private fun show(query: String) {
        shown = Languages.filter(all, query)
        adapter.clear()
        // Only the label text carries the check mark; shown keeps the plain Language that a tap
        // hands to onPick.
        adapter.addAll(shown.map { if (it.code == currentCode) "✓ ${it.label}" else it.label })
    }
}
