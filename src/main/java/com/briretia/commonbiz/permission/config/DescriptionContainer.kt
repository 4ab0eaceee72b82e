/*
 * A LinearLayout whose children, when added without layout params, default to full width, wrapped
 * height and start gravity; the rows from drawDescription are laid out this way.
 */
package com.briretia.commonbiz.permission.config

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

class DescriptionContainer internal constructor(context: Context) : LinearLayout(context) {

    override fun generateDefaultLayoutParams(): LayoutParams {
        val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.START
        return lp
    }
}
