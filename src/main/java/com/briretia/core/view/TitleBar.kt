package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/** A page's title bar: its title (app:title in the layout) and a back arrow. */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Toolbar(context, attrs) {

    init {
        if (navigationIcon == null) setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
    }

    /** [action] runs on a tap on the back arrow. */
    fun setBackClickListener(action: () -> Unit) = setNavigationOnClickListener { action() }
}
