package com.briretia.paylater.moudle.kyc

import com.blankj.utilcode.util.ActivityUtils
import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup

/**
 * Back on a KYC page that keeps what the user filled in: the user confirms leaving first; then the
 * flow is cancelled and the page goes back. Without a screen to ask on, it leaves at once.
 */
class KycBackPressedCallbackConfirmed(args: KycPageOnBackPressedCallbackArgs) : KycPageOnBackPressedCallback(args) {
    override fun handleOnBackPressed() {
        val activity = ActivityUtils.getTopActivity() ?: return leave()
        CommonPopup.Builder(activity)
            .setContent(ResourceUtils.getString(R.string.login_confirm_exit))
            .setConfirmText(ResourceUtils.getString(R.string.login_leave_confirm_leave))
            .setOnConfirmListener { leave() }
            .show()
    }

    private fun leave() {
        cancel()
        getBackAction()?.invoke()
    }
}
