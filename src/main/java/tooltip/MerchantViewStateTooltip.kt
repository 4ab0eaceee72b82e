package tooltip

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils

/**
 * A one-off tip over a button of the merchant page's bottom bar: a bubble with [text] above the
 * anchor, closed by a tap on it, which then calls the dismiss callback.
 */
class MerchantViewStateTooltip {
    private var popup: PopupWindow? = null

    fun show(
        root: ViewGroup,
        anchor: View,
        text: String = StringUtils.getString(R.string.web_merchant_voucher_tips),
        onDismiss: () -> Unit,
    ) {
        val bubble = TextView(root.context).apply {
            this.text = text
            setBackgroundResource(R.drawable.bg_merchant_tooltip)
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        val window = PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setOnDismissListener { onDismiss() }
        bubble.setOnClickListener { window.dismiss() }
        popup = window
        root.post {
            if (anchor.isAttachedToWindow) window.showAsDropDown(anchor, 0, -(anchor.height * 2), Gravity.START)
        }
    }
}
