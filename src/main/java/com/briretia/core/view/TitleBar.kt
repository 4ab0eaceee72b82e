package com.briretia.core.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar

/**
 * A page's title bar: its title (app:title in the layout) and a back arrow. A step of a multi-page
 * flow also shows its progress ("2/3") as the subtitle.
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Toolbar(context, attrs) {

    init {
        if (navigationIcon == null) setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
    }

    /** The action button at the end of the bar (a menu item with an icon), made on first use. */
    private val actionItem by lazy { menu.add(0, 1, 0, "").apply { setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS) } }

    fun setActionRes(icon: Int) {
        actionItem.setIcon(icon)
    }

    /** [action] runs on a tap on the action button. */
    fun setActionButtonClickListener(action: () -> Unit) {
        actionItem.setOnMenuItemClickListener { action(); true }
    }

    fun setActionButtonVisibility(visible: Boolean) {
        actionItem.isVisible = visible
    }

    /** [action] runs on a tap on the back arrow. */
    fun setBackClickListener(action: () -> Unit) = setNavigationOnClickListener { action() }

    private var totalProgress = 0
    private var progress = 0
    private var progressVisible = false

    fun setTotalProgress(total: Int) {
        totalProgress = total
        showProgress()
    }

    /** The step shown: [step] first (from 1), with how far into it (unused here) second. */
    fun setProgress(step: Pair<Int, Float>) {
        progress = step.first
        showProgress()
    }

    fun setProgressVisible(visible: Boolean) {
        progressVisible = visible
        showProgress()
    }

    private fun showProgress() {
        subtitle = if (progressVisible && totalProgress > 0) "$progress/$totalProgress" else null
    }
}
