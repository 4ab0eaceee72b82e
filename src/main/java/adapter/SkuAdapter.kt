package adapter

import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.Sku
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * A merchant's product grid: name, price and the "Updated" label until it is dismissed. Reaching
 * the end asks [loadMore] for the next page; [appendItems] adds it, and an empty page ends paging.
 */
class SkuAdapter(private val loadMore: () -> Unit) :
    BaseQuickAdapter<Sku, BaseViewHolder>(R.layout.item_sku), LoadMoreModule {
    private var dismissedUpTo = -1

    init {
        loadMoreModule.setOnLoadMoreListener { loadMore() }
    }

    override fun convert(holder: BaseViewHolder, item: Sku) {
        holder.setText(R.id.sku_name, item.name)
            .setText(R.id.sku_price, item.price)
            .setGone(R.id.sku_updated, item.updated != true || holder.bindingAdapterPosition - headerLayoutCount <= dismissedUpTo)
    }

    fun appendItems(items: List<Sku>) {
        if (items.isEmpty()) {
            loadMoreModule.loadMoreEnd()
        } else {
            addData(items)
            loadMoreModule.loadMoreComplete()
        }
    }

    /** Rows 0 to [position] lose their "Updated" label. */
    fun dismissUpdatedLabels(position: Int) {
        if (position <= dismissedUpTo) return
        dismissedUpTo = position
        notifyItemRangeChanged(headerLayoutCount, minOf(position + 1, data.size))
    }
}
