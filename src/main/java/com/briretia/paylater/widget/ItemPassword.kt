/*
 * A row inflated from item_passcode into itself. Its tv_left label takes its text and colour from
 * the left_text and left_text_color attributes, and the colour defaults to #141c30 when absent.
 * The constructor requires a non-null AttributeSet, as XML inflation supplies.
 */
package com.briretia.paylater.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.briretia.commonbiz.R

class ItemPassword(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    private val textLeft: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.item_passcode, this, true)
        textLeft = findViewById(R.id.tv_left)
        bindAttributes(attributeSet)
    }

    private fun bindAttributes(set: AttributeSet) {
        val attr = context.obtainStyledAttributes(set, R.styleable.ItemPassword)
        val text = attr.getString(R.styleable.ItemPassword_left_text)
        val textColor =
            attr.getColor(R.styleable.ItemPassword_left_text_color, Color.parseColor("#141c30"))
        textLeft.text = text
        textLeft.setTextColor(textColor)
        attr.recycle()
    }
}
