package com.briretia.paylater.widget

import android.graphics.Rect
import android.os.SystemClock
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.IdentityHashMap

/**
 * Watches a list's rows once [setActive] turns it on: a row at least half in view for
 * [EXPOSE_MS] is reported once through [onItemExposed]; one that leaves the view sooner is
 * reported through [onItemSlideSkip] with the time it was seen. The proportion is the share of
 * the row in view, "0.00" to "1.00". Header rows are not items and are skipped; with an
 * [itemType] (0 or more) only rows of that view type are watched.
 */
open class RecyclerViewExposureHelper(
    private val recyclerView: RecyclerView,
    private val adapter: BaseQuickAdapter<*, *>,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val itemType: Int = -1,
) {
    private var active = false
    private val inView = IdentityHashMap<Any, Long>()
    private val exposed = IdentityHashMap<Any, Boolean>()

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = check()
        })
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener { check() }
    }

    fun setActive(active: Boolean) {
        this.active = active
        if (active) check() else inView.clear()
    }

    open fun onItemExposed(item: Any, position: Int, observeProportion: String) {}

    open fun onItemSlideSkip(item: Any, position: Int, duration: Long, observeProportion: String) {}

    private fun check() {
        if (!active) return
        val now = SystemClock.uptimeMillis()
        val visible = IdentityHashMap<Any, Pair<Int, Float>>()
        val rect = Rect()
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val adapterPosition = recyclerView.getChildAdapterPosition(child)
            if (itemType >= 0 && adapterPosition >= 0 && adapter.getItemViewType(adapterPosition) != itemType) continue
            val position = adapterPosition - adapter.headerLayoutCount
            val item = adapter.data.getOrNull(position) ?: continue
            if (child.height == 0 || !child.getLocalVisibleRect(rect)) continue
            val share = rect.height().toFloat() / child.height
            if (share >= 0.5f) visible[item] = position to share
        }
        inView.keys.filter { !visible.containsKey(it) }.forEach { item ->
            val seen = now - (inView.remove(item) ?: now)
            if (exposed[item] != true) onItemSlideSkip(item, adapter.data.indexOf(item), seen, "0.00")
        }
        visible.forEach { (item, seen) ->
            if (inView.containsKey(item)) return@forEach
            inView[item] = now
            lifecycleScope.launch {
                delay(EXPOSE_MS)
                if (inView[item] == now && exposed.put(item, true) == null) {
                    onItemExposed(item, seen.first, "%.2f".format(seen.second))
                }
            }
        }
    }

    private companion object {
        const val EXPOSE_MS = 500L
    }
}
