/*
 * Sets grid item gaps by view type: half-width items get a gap on their outer edge, type 12 gets a
 * top gap, other items get gaps on both sides when their span size equals spanIndexEnd, and the
 * last item also gets a bottom gap. Items with no adapter position, no BaseQuickAdapter, or no
 * grid layout params get no offsets.
 */
package recommend.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter

class ItemSpacingDecoration(
    private val horizontalSpacing: Int,
    private val topSpacing: Int,
    private val bottomSpacing: Int,
    private val spanIndexEnd: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Views being removed or not yet bound report no position, so they are skipped.
        if (position == RecyclerView.NO_POSITION) return
        val adapter = parent.adapter as? BaseQuickAdapter<*, *> ?: return
        val layoutParams = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
        val itemViewType = adapter.getItemViewType(position)
        // view type 1 fills one of two columns, 12 is the payment result banner
        when (itemViewType) {
            1 -> {
                // Span index 0 is the left column, so it gets left spacing and the other column
                // gets right spacing.
                if (layoutParams.spanIndex == 0) {
                    outRect.left = horizontalSpacing
                } else {
                    outRect.right = horizontalSpacing
                }
            }
            12 -> {
                // The first row gets no top gap, so a banner at position 0 sits flush with the
                // list top.
                if (position > 0) {
                    outRect.top = topSpacing
                }
            }
            else -> {
                // With RecommendMultiAdapter's lookup, non-type-1 items span 2, so a spanIndexEnd
                // of 2 gives them both side gaps.
                if (layoutParams.spanSize == spanIndexEnd) {
                    outRect.right = horizontalSpacing
                    outRect.left = horizontalSpacing
                }
            }
        }
        if (position == adapter.itemCount - 1) {
            outRect.bottom = bottomSpacing
        }
    }

}
