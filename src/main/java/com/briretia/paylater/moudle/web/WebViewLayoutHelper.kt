package com.briretia.paylater.moudle.web

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.paylater.R
import com.briretia.core.utils.visibleOrGone
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewLayout

/**
 * The merchant page's parts around the web view: a header with the merchant's icon and name
 * under the title bar, and below the page the auto-fill bar and the [WebViewBottomBar]. Each is
 * null until [attach] has put them into the web container.
 */
class WebViewLayoutHelper(private val host: WebViewHost) {

    /** The header's views. */
    class ToolbarViews(val root: View, val titleView: TextView, val iconView: ImageView)

    /** The auto-fill bar: shown while filling the page's form is allowed; a tap fills it. */
    class KeyboardBar(private val view: View) {
        fun setAutoFillAttachAllowed(allowed: Boolean) = view.visibleOrGone(allowed)
    }

    private var toolbar: ToolbarViews? = null
    private var bottomBar: WebViewBottomBar? = null
    private var keyboardBar: KeyboardBar? = null

    /** Adds the parts to [layout], after its title bar and its web view. */
    fun attach(layout: WebViewLayout) {
        val inflater = LayoutInflater.from(host.getActivity() ?: layout.context)
        val header = inflater.inflate(R.layout.layout_merchant_web_loading, layout, false)
        layout.addView(header, 1)
        toolbar = ToolbarViews(
            header,
            header.findViewById(R.id.merchant_loading_title),
            header.findViewById(R.id.merchant_loading_icon)
        )
        val autoFill = inflater.inflate(R.layout.layout_web_view_keyboard_bar, layout, false)
        autoFill.setOnClickListener { layout.autoFill() }
        layout.addView(autoFill)
        keyboardBar = KeyboardBar(autoFill)
        val bar = WebViewBottomBar(layout.context).apply { visibility = View.GONE }
        layout.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bottomBar = bar
    }

    fun toolbarBinding(): ToolbarViews? = toolbar

    fun bottomLayout(): WebViewBottomBar? = bottomBar

    fun keyBoardLayout(): KeyboardBar? = keyboardBar
}
