/*
 * Lays items out horizontally with page snapping from an offset snap helper, which is attached
 * once the manager joins a RecyclerView. Each time scrolling goes idle, the first fully visible
 * item is compared with the last reported one, so the optional listener hears each page change
 * once.
 */
package com.briretia.paylater.moudle.main.ui.adapter.home

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pager.PageSelectListener
import com.briretia.core.utils.dpToPx
import snap.OffsetPagerSnapHelper

class SnapPagerLayoutManager(context: Context, private val pageListener: PageSelectListener?) :
        LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
    private val snapHelper = OffsetPagerSnapHelper((-10).dpToPx())

    /**
     * Starts at NO_POSITION so that the first settled page is always reported.
     */
    private var currentPosition = RecyclerView.NO_POSITION

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        snapHelper.attachToRecyclerView(view)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            val position = findFirstCompletelyVisibleItemPosition()
            if (position != RecyclerView.NO_POSITION && position != currentPosition) {
                pageListener?.onPageSelected(position)
                currentPosition = position
            }
        }
    }
}
