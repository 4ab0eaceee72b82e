package com.briretia.core.utils

import android.view.View

/** Visibility helpers: "gone" removes the view from layout, "invisible" keeps its space. */
fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.show() = visible()

fun View.hide() = gone()

/** Visible when [condition] holds, gone otherwise. */
fun View.visibleIf(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}

/** Gone when [condition] holds, visible otherwise. */
fun View.goneIf(condition: Boolean) = visibleIf(!condition)

fun View.visibleOrGone(visible: Boolean) = visibleIf(visible)

/** Visible by default; false makes the view gone. */
fun View.setVisible(visible: Boolean = true) = visibleIf(visible)

/** A click listener that ignores taps coming within [intervalMs] of the last one it took. */
fun View.clickWithDebounce(intervalMs: Long = 500L, action: (View) -> Unit) {
    var lastClick: Long? = null
    setOnClickListener {
        val now = android.os.SystemClock.elapsedRealtime()
        if (lastClick.let { it == null || now - it >= intervalMs }) {
            lastClick = now
            action(it)
        }
    }
}

/** Gives a list row the touch feedback of a tappable item (the theme's selectableItemBackground). */
fun View.applyItemStyle() {
    val value = android.util.TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
        setBackgroundResource(value.resourceId)
    }
    isClickable = true
}

/** Sets the view's top margin to [px]. */
fun View.setMarginTop(px: Int) {
    (layoutParams as? android.view.ViewGroup.MarginLayoutParams)?.let {
        it.topMargin = px
        layoutParams = it
    }
}
