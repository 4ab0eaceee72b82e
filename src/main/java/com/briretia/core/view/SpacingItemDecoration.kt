package com.briretia.core.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Gaps in a grid: [horizontalSpacing] between columns, [verticalSpacing] below each row, and
 * [edgeSpacing] between the outer columns and the list's edges.
 */
class SpacingItemDecoration(
    private val horizontalSpacing: Int,
    private val verticalSpacing: Int,
    private val edgeSpacing: Int = 0,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams
        val spanCount = (parent.layoutManager as? StaggeredGridLayoutManager)?.spanCount ?: 1
        val column = params?.spanIndex ?: 0
        outRect.left = if (column == 0) edgeSpacing else horizontalSpacing / 2
        outRect.right = if (column == spanCount - 1) edgeSpacing else horizontalSpacing / 2
        outRect.bottom = verticalSpacing
    }
}
