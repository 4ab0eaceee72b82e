/*
 * Lets one listener hear the visibility values set on this image button itself, through the View
 * visibility callback.
 */
package com.briretia.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton

/** An image button that tells its listener whenever it becomes visible or hidden (for show tracking). */
class VisibleObserveableImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageButton(context, attrs) {

    interface OnVisibilityChangedListener {
        fun onVisibilityChanged(visibility: Int)
    }

    private var listener: OnVisibilityChangedListener? = null

    fun setOnVisibilityChangedListener(listener: OnVisibilityChangedListener?) {
        this.listener = listener
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This callback also fires when an ancestor's visibility changes, and the identity check
        // passes on only the changes made to the button itself.
        if (changedView === this) listener?.onVisibilityChanged(visibility)
    }
}
