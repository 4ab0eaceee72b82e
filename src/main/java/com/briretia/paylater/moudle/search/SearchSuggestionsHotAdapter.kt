package com.briretia.paylater.moudle.search

import com.briretia.commonbiz.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The hot search words as chips; a tap hands the word and its index to [onClick]. */
class SearchSuggestionsHotAdapter(private val onClick: (String, Int) -> Unit) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_search_hot_word) {

    init {
        setOnItemClickListener { _, _, position -> onClick(getItem(position), position) }
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.hot_word, item)
    }
}
