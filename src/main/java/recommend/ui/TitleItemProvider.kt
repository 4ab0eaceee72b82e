/*
 * Binds ItemTypeTitle rows into layout_rec_title by setting their title text; view type 0 matches
 * what RecommendMultiAdapter returns for ItemTypeTitle.
 */
package recommend.ui

import android.widget.TextView
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ItemTypeTitle
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class TitleItemProvider : BaseItemProvider<Any>() {
    override fun convert(helper: BaseViewHolder, item: Any) {
        // Other items, and a layout without tv_title, leave the view unchanged.
        if (item is ItemTypeTitle) {
            helper.getViewOrNull<TextView>(R.id.tv_title)?.text = item.title
        }
    }

    override val itemViewType: Int
        get() {
            return 0
        }

    override val layoutId: Int
        get() {
            return R.layout.layout_rec_title
        }

}
