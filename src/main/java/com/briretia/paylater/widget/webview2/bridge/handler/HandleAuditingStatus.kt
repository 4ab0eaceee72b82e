/*
 * Acts on a KYC audit result sent from the web page. APPROVED shows a success toast and sends a
 * referenceId event if one exists. It then finishes the activity, or opens the destination and
 * finishes when the activity stops. FAILED shows a dialog that can't be dismissed and whose button
 * routes to /path/main; any other status does nothing.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.alibaba.android.arouter.facade.Postcard
import com.briretia.commonbiz.R
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.AlertDialogHelper
import com.briretia.paylater.moudle.kyc.BnplKycFlowParams
import j2.a_2
import timber.log.Timber

suspend fun JsCallBackHandler.handleAuditingStatus(
    status: String,
    kycParams: BnplKycFlowParams?,
    activity: FragmentActivity,
    message: String?,
) {
    if (status == "APPROVED") {
        // RETURN_KYC_PAGE gets the return-to-KYC message; any other entry point, or a null
        // kycParams, gets the generic completion message.
        val toastMessage = if ("RETURN_KYC_PAGE" == kycParams?.requestParams?.entryPoint)
            StringUtils.getString(R.string.toast_return_kyc_successfully)
        else
            StringUtils.getString(R.string.completet_info)

        ToastUtils.show(toastMessage, ToastType.SUC)

        // Sends a JSON object with a single referenceId field, and is skipped when kycParams,
        // requestParams or referenceId is null.
        kycParams?.requestParams?.referenceId?.let {
            val keyMap = mapOf("referenceId" to it)
            val keyJson = JsonUtils.toJson(keyMap)
            MessageRouter.getInstance().sendEvent(keyJson)
        }
        // A null or empty destination leaves nothing to open, so the activity just finishes.
        if (kycParams?.businessParams?.destination.isNullOrEmpty()) {
            activity.finish()
            return
        }
        deepLinkHandler.navigateTo(kycParams?.businessParams?.destination)
        // Close this page once the destination has covered it
        activity.lifecycle.a(object : DefaultLifecycleObserver {
            // Finishing waits for onStop so this page stays on screen until the destination covers
            // it.
            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
                owner.lifecycle.d(this)
                activity.finish()
            }
        })
    } else if (status == "FAILED") {
        // A null message falls back to the generic network error text; the dialog closes only
        // through its button.
        val content = message ?: StringUtils.getString(R.string.general_network_error_popup)
        AlertDialogHelper.showDialog(
            activity = activity,
            title = "",
            content = content,
            btn1 = StringUtils.getString(R.string.ok),
            cancelable = false,
            canceledOnTouchOutside = false,
            listener = {
                Timber.b("navigator /path/main")
                val postcard: Postcard = a_2.d().a("/path/main")
                postcard.navigation(activity)
            }
        )
    }
}
