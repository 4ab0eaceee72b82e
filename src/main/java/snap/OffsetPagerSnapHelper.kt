package snap

import android.view.View
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps one page at a time like [PagerSnapHelper], but settles each page [offset] pixels off the
 * place the pager snap would put it (a negative offset leaves it short of that place, so the next
 * page peeks in).
 */
class OffsetPagerSnapHelper(private val offset: Int) : PagerSnapHelper() {
    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val distance = super.calculateDistanceToFinalSnap(layoutManager, targetView) ?: IntArray(2)
        if (layoutManager.canScrollHorizontally()) distance[0] -= offset
        if (layoutManager.canScrollVertically()) distance[1] -= offset
        return distance
    }
}
