package com.briretia.paylater.moudle.search

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The spinner over the search page while a search runs. */
class SearchLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs) {

    init {
        isIndeterminate = true
    }

    fun startLoading() {
        visibility = VISIBLE
    }

    fun stopLoading() {
        visibility = GONE
    }
}
