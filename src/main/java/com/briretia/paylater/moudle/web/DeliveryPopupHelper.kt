package com.briretia.paylater.moudle.web

import android.app.Activity
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import com.briretia.core.view.CommonPopup

/**
 * The delivery-details popup of a merchant page: it lists the details a checkout form can be
 * filled with. With the call to action its button fills the form (onFill), else it only closes
 * (onClose); with [showCancel] a Cancel button closes it too (onClose). It closes only by a button.
 */
class DeliveryPopupHelper(private val activity: Activity) {

    fun show(
        showCta: Boolean,
        showCancel: Boolean,
        data: Map<String, Any?>,
        onFill: () -> Unit,
        onClose: () -> Unit,
    ) {
        val content = data.entries.filter { it.value != null }.joinToString("\n") { "${it.key}: ${it.value}" }
        CommonPopup.Builder(activity)
            .setTitle(StringUtils.getString(R.string.web_merchant_delivery_title))
            .setContent(content.ifEmpty { StringUtils.getString(R.string.web_merchant_delivery_empty) })
            .setCancelable(false)
            .setReportEvent(false)
            .setShowIcon(false)
            .setConfirmText(StringUtils.getString(if (showCta) R.string.web_merchant_delivery_fill else R.string.ok_upper))
            .setOnConfirmListener(if (showCta) onFill else onClose)
            .apply { if (showCancel) setCancelText(StringUtils.getString(R.string.cancel)).setOnCancelListener(onClose) }
            .show(activity)
    }
}
