package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import com.briretia.core.R
import com.briretia.core.utils.dp

/** A screen's top bar: the back arrow at its start; what a tap on it does is the screen's. */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val backView = ImageView(context).apply {
        setImageResource(R.drawable.ic_arrow_back)
        scaleType = ImageView.ScaleType.CENTER
    }

    init {
        addView(backView, LayoutParams(dp(48), dp(48), Gravity.START or Gravity.CENTER_VERTICAL))
    }

    fun setBackClickListener(listener: () -> Unit) {
        backView.setOnClickListener { listener() }
    }
}
