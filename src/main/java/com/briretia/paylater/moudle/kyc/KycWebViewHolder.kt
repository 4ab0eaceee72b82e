package com.briretia.paylater.moudle.kyc

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.briretia.paylater.widget.webview2.WebViewLayout

/**
 * The header parts of a KYC step's web page, on the page's [WebViewLayout]: the layout's title bar
 * ([headerView]) and, right below it, the step header ([headerContainer]) that holds the step
 * progress bar ([progressContainer]).
 */
class KycWebViewHolder(private val layout: WebViewLayout) {
    private val progress = FrameLayout(layout.context)
    private val header = FrameLayout(layout.context).apply {
        addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        layout.addView(header, 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun headerView(): View? = layout.titleBar

    fun headerContainer(): ViewGroup? = header

    fun progressContainer(): ViewGroup? = progress
}
