/*
 * Starts and stops the ScrollingImageView in this row. Callers drive it through activate and
 * deactivate, and once the holder observes a Lifecycle, ON_START and ON_STOP forward to the same
 * calls, so scrolling pauses while that lifecycle is stopped.
 */
package com.briretia.paylater.moudle.main.ui.adapter.home

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.briretia.commonbiz.R
import com.briretia.paylater.widget.Activatable
import com.briretia.paylater.widget.ScrollingImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class PrestigeLottieViewHolder(view: View) : BaseViewHolder(view), Activatable, LifecycleObserver {
    override fun activate() {
        // The view is looked up by id on every call, and no reference is kept between calls.
        val image = getView<ScrollingImageView>(R.id.scrolling_image)
        image.startScrolling()
    }

    override fun deactivate() {
        val image = getView<ScrollingImageView>(R.id.scrolling_image)
        image.stopScrolling()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onActivityStart() {
        activate()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onActivityStop() {
        deactivate()
    }
}
