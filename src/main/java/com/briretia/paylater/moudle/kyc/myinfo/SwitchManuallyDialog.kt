package com.briretia.paylater.moudle.kyc.myinfo

import android.content.Context
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import com.briretia.core.view.CommonPopup

/**
 * The MyInfo entry's confirmation before the app hands over to Singpass: it tells the user to come
 * back to the app afterwards; [onConfirm] (the authorization) runs on its confirm button only.
 */
class SwitchManuallyDialog(private val context: Context, private val onConfirm: () -> Unit) {
    fun show() {
        CommonPopup.Builder(context)
            .setContent(StringUtils.getString(R.string.switch_back_atome))
            .setConfirmText(StringUtils.getString(R.string.got_it))
            .setCancelText(StringUtils.getString(R.string.paylater_cancel))
            .setReportEvent(false)
            .setOnConfirmListener(onConfirm)
            .show()
    }
}
