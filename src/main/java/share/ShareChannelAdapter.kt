/*
 * Binds each channel item to one inflated item_share_channel cell. It sets the name text and
 * passes the icon value to the loadImage extension on the icon view, and the adapter's data list
 * drives the cells.
 */
package share

import android.widget.ImageView
import com.briretia.commonbiz.R
import com.briretia.core.data.ShareChannelItemInfo
import com.briretia.paylater.utils.loadImage
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The share sheet's channels (icon and name), one grid cell each. */
class ShareChannelAdapter : BaseQuickAdapter<ShareChannelItemInfo, BaseViewHolder>(R.layout.item_share_channel) {
    override fun convert(holder: BaseViewHolder, item: ShareChannelItemInfo) {
        holder.setText(R.id.tv_channel_name, item.name)
        holder.getView<ImageView>(R.id.iv_channel_icon).loadImage(item.icon)
    }
}
