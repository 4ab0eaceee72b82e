/*
 * Builds a vertical list of permission explanations. drawDescription creates a
 * DescriptionContainer, spaces its children with a transparent 24dp divider, puts a hairline first
 * when there is more than one permission, and adds one row per permission through drawItem. Each
 * row holds a 24dp icon, an 8dp gap, then a column with an optional bold title above an optional
 * description styled by the DescriptionUIStyle.
 */
package com.briretia.commonbiz.permission.config

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.core.utils.dp
import com.briretia.core.utils.setFontStyle
import com.blankj.utilcode.util.e0_2

class ImageTextDescription : Description {

    override fun drawDescription(
        context: Context,
        listPerm: List<BasePermission>,
        uiStyle: DescriptionUIStyle
    ): View {

        val container = DescriptionContainer(context)
        container.orientation = LinearLayout.VERTICAL
        container.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

        val divider = GradientDrawable()
        // It is fully transparent, so the divider only adds 24dp of height; SHOW_DIVIDER_MIDDLE
        // puts it between children, not before the first or after the last.
        divider.setColor(0x00000000)
        divider.setSize(0, 24.dp)
        container.dividerDrawable = divider

        // With two or more permissions a 0.5dp line is added first, and because it is a child the
        // middle divider also leaves 24dp below it.
        if (listPerm.size > 1) {
            val line = View(context)
            line.setBackgroundColor(e0_2.a().getColor(R.color.divider_color))
            line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0.5.dp)
            container.addView(line)
        }

        listPerm.forEach {
            val desc = it.getPermDesc().trim()
            val title = it.getPermTitle()?.trim()

            // A permission whose description is blank and whose title is null or blank gets no
            // row, so all-blank input gives an empty container, apart from the line when size > 1.
            if(desc.isBlank() && title.isNullOrBlank()) return@forEach
            container.addView(drawItem(context, it, title, desc, uiStyle))
        }

        return container
    }

    private fun drawItem(context: Context, permission: BasePermission, title: String?,
                                desc: String,
                                style: DescriptionUIStyle): View {
        val item = LinearLayout(context)
        item.orientation = LinearLayout.HORIZONTAL
        item.gravity = Gravity.TOP

        val img = ImageView(context)
        img.setImageDrawable(permission.getPermTipIcon())
        img.scaleType = ImageView.ScaleType.FIT_CENTER
        val doubleLp = LinearLayout.LayoutParams(24.dp, 24.dp)
        doubleLp.gravity = Gravity.TOP
        img.layoutParams = doubleLp
        item.addView(img)

        val space = View(context)
        // Spacer 8dp wide and 1px tall that separates the icon from the text column.
        item.addView(space, 8.dp, 1)

        val cons = LinearLayout(context)
        cons.orientation = LinearLayout.VERTICAL
        cons.gravity = Gravity.START

        // Only null is checked here, so a title that trimmed to an empty string still gets a
        // header view.
        title?.let {
            val header = TextView(context)
            header.setFontStyle("bold")
            header.text = it
            header.gravity = Gravity.START
            header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            header.setTextColor(style.getTextColor())
            cons.addView(header)
        }

        if(desc.isNotBlank()) {
            val textContent = TextView(context)
            textContent.setFontStyle("regular")
            textContent.text = desc
            textContent.gravity = Gravity.START
            textContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getTextSize())
            textContent.setTextColor(style.getDescTextColor())
            // The 4dp top margin is set only under a title; without one the description keeps the
            // default params that cons supplies.
            if(title != null) {
                val contentLp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                contentLp.topMargin = 4.dp
                textContent.layoutParams = contentLp
            }
            cons.addView(textContent)
        }

        item.addView(cons)

        return item
    }
}
