/*
 * A SearchView whose keyboard action submits the current query even when it is empty, by replacing
 * the editor-action handler of its inner text field each time a listener is set.
 */
package com.fast.voicevpn.component

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.R
import androidx.appcompat.widget.SearchView

class EmptySubmitSearchView : SearchView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setOnQueryTextListener(listener: OnQueryTextListener?) {
        super.setOnQueryTextListener(listener)

        // Submit on the keyboard action even when the query is empty
        val searchAutoCompleteTextView: SearchAutoComplete = findViewById(R.id.search_src_text)
        searchAutoCompleteTextView.setOnEditorActionListener { _, _, _ ->
            listener?.onQueryTextSubmit(query.toString())
            // Returning true marks the action handled even when listener is null, so the text view
            // does no default action for it.
            true
        }

    }
}
