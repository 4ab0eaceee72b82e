/*
 * A FrameLayout that stretches to the full display height. It stacks every child full-width,
 * wrap-height and bottom-aligned, whatever layout params the caller passes. onMeasure forces the
 * exact height from the display metrics. addView swaps in generateDefaultLayoutParams and gives
 * each child a click listener.
 */
package com.briretia.paylater.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class FullScreenFrameLayout(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet) {

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // The params argument is discarded.
        super.addView(child, index, generateDefaultLayoutParams())
        // Empty listener makes the child consume clicks
        child?.setOnClickListener {
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                context.resources.displayMetrics.heightPixels,
                MeasureSpec.EXACTLY
            )
        )
    }

    override fun generateDefaultLayoutParams(): LayoutParams? {
        var lp = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        lp.gravity = Gravity.BOTTOM
        return lp
    }

}
