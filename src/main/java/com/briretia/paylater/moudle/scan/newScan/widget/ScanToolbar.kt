/*
 * Builds a top bar in code: a back icon at the start and a white help label at the end, both
 * centred vertically in a FrameLayout. The back icon finishes the hosting activity, and the label
 * does nothing until a listener is set.
 */
package com.briretia.paylater.moudle.scan.newScan.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.briretia.commonbiz.R

/** The scan screen's top bar: back (closes the screen) and the help action on the right. */
class ScanToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val back = ImageView(context).apply {
        setImageResource(R.drawable.ic_back)
        // When the view's context is not an Activity, the safe cast gives null and the tap does
        // nothing.
        setOnClickListener { (context as? Activity)?.finish() }
    }
    private val action = TextView(context).apply {
        setText(R.string.me_faq)
        setTextColor(android.graphics.Color.WHITE)
    }

    init {
        addView(back, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
    }

    fun setActionButtonClickListener(listener: () -> Unit) {
        // Each call replaces the previous click listener on the label.
        action.setOnClickListener { listener() }
    }
}
