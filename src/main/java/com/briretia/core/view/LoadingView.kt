package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** A spinner over a page while it loads: shown by [startLoading], removed by [stopLoading]. */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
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
