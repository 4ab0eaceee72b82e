/*
 * Lists the outlets passed to show, one row each with no tap action, and puts the outlet count in
 * the title. Each outlet's name and address sit on separate lines.
 */
package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OfflineOutlet
import com.briretia.core.utils.StringUtils

/** The merchant's shops, each by name and address. */
class MerchantOutletsBottomSheet : MerchantListSheet() {

    @Suppress("UNCHECKED_CAST")
    private val outlets get() = requireArguments().getSerializable(KEY_OUTLETS) as ArrayList<OfflineOutlet>

    override fun title() = StringUtils.getString(R.string.web_merchant_outlets, outlets.size)

    /**
     * A null name or address is left out, so an outlet with neither shows an empty row.
     */
    override fun rows(): List<Pair<String, ((View) -> Unit)?>> =
        outlets.map { listOfNotNull(it.name, it.address).joinToString("\n") to null }

    companion object {
        private const val KEY_OUTLETS = "outlets"

        fun show(fragmentManager: FragmentManager, outlets: List<OfflineOutlet>) {
            MerchantOutletsBottomSheet().apply {
                // The getter casts back to ArrayList, so the list is copied into one here.
                arguments = bundleOf(KEY_OUTLETS to ArrayList(outlets))
            }.show(fragmentManager, "MerchantOutletsBottomSheet")
        }
    }
}
