package com.briretia.paylater.moudle.merchant.ui

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import adapter.SkuAdapter
import kotlinx.coroutines.launch

/**
 * The "Updated" labels of a product grid: a product seen on screen loses its label. The page
 * reports how far down the user has seen ([dismissVisibleBottom]); leaving the tab ([onLeave])
 * dismisses what was seen; [pause] stops this while the tab is out of view, until the next report.
 */
class UpdatedLabelDismissChecker(
    private val recyclerView: RecyclerView,
    private val adapter: SkuAdapter,
    private val scope: LifecycleCoroutineScope,
) {
    private var paused = false
    private var seenBottom = -1

    fun pause() {
        paused = true
    }

    fun dismissVisibleBottom(position: Int) {
        paused = false
        seenBottom = maxOf(seenBottom, position)
        dismissSeen()
    }

    fun onLeave() {
        if (!paused) dismissSeen()
    }

    private fun dismissSeen() {
        val upTo = seenBottom
        if (upTo < 0) return
        // After the current layout pass: the grid may be laying out when the page reports.
        scope.launch { recyclerView.post { adapter.dismissUpdatedLabels(upTo) } }
    }
}
