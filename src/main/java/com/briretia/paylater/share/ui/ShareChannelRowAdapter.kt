package com.briretia.paylater.share.ui

import android.widget.ImageView
import com.briretia.commonbiz.R
import com.briretia.paylater.utils.loadImage
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import sharemodel.ShareChannel

/**
 * One row of share channels (icon and name); each item is [getItemSpacing] pixels wide once the
 * sheet has measured its row (0 until then: the item's own width).
 */
internal class ShareChannelRowAdapter : BaseQuickAdapter<ShareChannel, BaseViewHolder>(R.layout.item_share_channel) {
    private var itemSpacing = 0

    fun getItemSpacing(): Int = itemSpacing

    fun setItemSpacing(spacing: Int) {
        itemSpacing = spacing
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: ShareChannel) {
        if (itemSpacing > 0) {
            holder.itemView.layoutParams = holder.itemView.layoutParams.apply { width = itemSpacing }
        }
        holder.setText(R.id.tv_channel_name, item.name)
        holder.getView<ImageView>(R.id.iv_channel_icon).loadImage(item.icon)
    }
}
