package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.web.MerchantWebViewModel

/**
 * The pages the user saved for this merchant (the page's merchant info); a tap sends the page's
 * URL back under "MERCHANT_SAVE_PAGES_REQUEST_KEY" for the page to open.
 */
class MerchantSavePagesBottomSheet : MerchantListSheet() {

    private val viewModel: MerchantWebViewModel by activityViewModels()

    override fun title() = StringUtils.getString(R.string.web_merchant_saved_pages)

    override fun rows(): List<Pair<String, ((View) -> Unit)?>> =
        viewModel.getOnlineMerchantInfo()?.favoritePages.orEmpty().map { page ->
            (page.title ?: page.url.orEmpty()) to { _: View ->
                parentFragmentManager.setFragmentResult(
                    "MERCHANT_SAVE_PAGES_REQUEST_KEY",
                    bundleOf("ACTION_URL_KEY" to page.url)
                )
            }
        }

    companion object {
        fun show(fragmentManager: FragmentManager) {
            MerchantSavePagesBottomSheet().show(fragmentManager, "MerchantSavePagesBottomSheet")
        }
    }
}
