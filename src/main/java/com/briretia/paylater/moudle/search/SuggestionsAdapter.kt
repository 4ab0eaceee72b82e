/*
 * Binds each SearchSuggestion's text into an item_search_suggestion row and colours it with
 * search_text.
 */
package com.briretia.paylater.moudle.search

import android.content.Context
import androidx.core.content.ContextCompat
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.SearchSuggestion
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The suggestions offered while typing, one line each, in the page's text colour. */
class SuggestionsAdapter(host: Context) :
    BaseQuickAdapter<SearchSuggestion, BaseViewHolder>(R.layout.item_search_suggestion) {

    /**
     * Resolved once from the host context at construction and reused for every row.
     */
    private val textColor = ContextCompat.getColor(host, R.color.search_text)

    override fun convert(holder: BaseViewHolder, item: SearchSuggestion) {
        holder.setText(R.id.suggestion_text, item.text)
            .setTextColor(R.id.suggestion_text, textColor)
    }
}
