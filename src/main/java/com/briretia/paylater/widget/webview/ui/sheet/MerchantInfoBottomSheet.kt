/*
 * Gives three tappable rows: saved pages, outlets and delivery. The outlets row takes its count
 * from the merchant info in the arguments. A tap dismisses the sheet through the base class and
 * then calls the matching Listener method. show returns the sheet so the caller can attach a
 * listener with setListener.
 */
package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OnlineMerchantInfo
import com.briretia.core.utils.StringUtils

/**
 * The merchant menu of a merchant page: the saved pages, the merchant's shops and the delivery
 * details, each handed to the page's [Listener].
 */
class MerchantInfoBottomSheet : MerchantListSheet() {

    interface Listener {
        fun onSavePagesClick(v: View)
        fun onOutletsClick(v: View)
        fun onDeliveryClick(v: View)
    }

    /**
     * The listener is not kept in the arguments, so a sheet the fragment manager recreates has
     * none, and its taps only dismiss it.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) = apply { this.listener = listener }

    private val info get() = requireArguments().getSerializable(KEY_INFO) as OnlineMerchantInfo

    override fun title() = StringUtils.getString(R.string.web_merchant_menu)

    /**
     * The outlets count comes from offlineMerchants and is 0 when that list is null.
     */
    override fun rows(): List<Pair<String, ((View) -> Unit)?>> = listOf(
        StringUtils.getString(R.string.web_merchant_saved_pages) to { v: View -> listener?.onSavePagesClick(v) },
        StringUtils.getString(R.string.web_merchant_outlets, info.offlineMerchants.orEmpty().size) to { v: View -> listener?.onOutletsClick(v) },
        StringUtils.getString(R.string.web_merchant_delivery_title) to { v: View -> listener?.onDeliveryClick(v) },
    )

    companion object {
        private const val KEY_INFO = "onlineMerchantInfo"

        fun show(fragmentManager: FragmentManager, info: OnlineMerchantInfo): MerchantInfoBottomSheet =
            MerchantInfoBottomSheet().apply {
                arguments = bundleOf(KEY_INFO to info)
                show(fragmentManager, "MerchantInfoBottomSheet")
            }
    }
}
