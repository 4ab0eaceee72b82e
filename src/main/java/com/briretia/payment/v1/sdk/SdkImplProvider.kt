package com.briretia.payment.v1.sdk

import com.briretia.core.utils.AppConfig
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.AppUtils
import com.briretia.core.utils.DebugUtils
import com.briretia.core.utils.getResString
import com.briretia.core.utils.loadTypeface
import com.briretia.core.view.CommonPopup
import com.briretia.payment.channel.PageEvent
import com.briretia.payment.channel.PaymentChannel
import com.briretia.payment.v1.R
import com.briretia.payment.v1.SavingCustomerTimeoutObserver
import com.blankj.utilcode.util.ActivityUtils
import paymentchannels.PaymentChannelIds
import paymentsdk.PaymentPageInterceptor
import paymentsdk.PaymentSdk
import paymentsdk.PaymentSdkBuilder

object SdkImplProvider {
    fun init(context: Context) {
    }

    /**
     * The build type, debug flag, app version and language code are all read at the moment this is
     * called, so later changes to them do not reach the SDK.
     */
    fun initPaymentSdkProvider(application: Application) {
        PaymentSdk.init(
            PaymentSdkBuilder(application, AppConfig.buildType)
                .debug(DebugUtils.isDebug())
                .appVersion(AppUtils.getAppVersion())
                .language(BridgeManager.getInstance().getAppConfig().getLanguageCode())
                .interceptor(object : PaymentPageInterceptor {
                    // Returns true only for a leave-page event whose extras set
                    // extra_show_close_button, even when no top activity exists and no popup
                    // appears; every other case returns false.
                    override fun onInterceptorPageEvent(
                        channel: PaymentChannel,
                        event: PageEvent,
                        extras: Bundle,
                        vararg handles: () -> Unit
                    ): Boolean {
                        when (event) {
                            PageEvent.LEAVE_PAGE -> {
                                // Bundle.getBoolean returns false for an absent key, so a
                                // leave-page event without the flag shows nothing.
                                if (extras.getBoolean("extra_show_close_button")) {
                                    // The subtitle becomes the popup body: eWallet gets its own
                                    // auth text, online banking and saving get an empty body, and
                                    // other channels get the bank-binding close hint.
                                    val subtitle: String = when {
                                        channel.isSame(PaymentChannelIds.eWallet) ->
                                            getResString(R.string.leave_e_wallet_auth_content)

                                        channel.isSame(PaymentChannelIds.onlineBanking) ||
                                            channel.isSame(PaymentChannelIds.saving) -> ""

                                        else -> getResString(R.string.binding_bank_close_hint)
                                    }
                                    // The content becomes the popup title: online banking and
                                    // saving each have their own leave title, and other channels
                                    // use the bank-binding close title.
                                    val content: String = when {
                                        channel.isSame(PaymentChannelIds.onlineBanking) ->
                                            getResString(R.string.leave_online_banking_auth_title)

                                        channel.isSame(PaymentChannelIds.saving) ->
                                            getResString(R.string.saving_mfa_leave_title)

                                        else -> getResString(R.string.bindding_bank_close_title)
                                    }
                                    val positiveText: String = when {
                                        channel.isSame(PaymentChannelIds.onlineBanking) ->
                                            getResString(R.string.leave_pop_stay)

                                        channel.isSame(PaymentChannelIds.saving) ->
                                            getResString(R.string.stay_on_page)

                                        else -> getResString(R.string.web_merchant_dialog_confirm)
                                    }
                                    // Only the saving channel uses the leave_page label. For
                                    // example, a saving page shows the saving MFA title, an empty
                                    // body, stay_on_page and leave_page.
                                    val negativeText: String =
                                        if (channel.isSame(PaymentChannelIds.saving)) {
                                            getResString(R.string.leave_page)
                                        } else {
                                            getResString(R.string.leave)
                                        }

                                    // If there is no top activity, no popup is shown. getOrNull
                                    // lets a missing callback turn its button into a no-op. Cancel
                                    // and outside touches are disabled, so the user can only close
                                    // the popup with one of the two buttons.
                                    ActivityUtils.getTopActivity()?.let { activity ->
                                        CommonPopup.Builder(activity)
                                            .setTitle(content).setContent(subtitle)
                                            .setPositiveText(positiveText)
                                            .setNegativeText(negativeText)
                                            .setOnNegativeClick { handles.getOrNull(1)?.invoke() }
                                            .setOnPositiveClick { handles.getOrNull(0)?.invoke() }
                                            .setCancelable(false)
                                            .setCanceledOnTouchOutside(false)
                                            .show(activity)
                                    }
                                    return true
                                }
                            }

                            else -> {}
                        }
                        return false
                    }

                    // Fonts load against the application passed to initPaymentSdkProvider, not
                    // against the current page's activity.
                    override fun getTypeface(fontType: String): Typeface {
                        return loadTypeface(
                            application,
                            fontType
                        )
                    }

                    override fun getPageTitle(channel: PaymentChannel, extras: Bundle): String {
                        // Without extra_page_title, the title falls back to the common module's
                        // 3DS verification string.
                        return extras.getString("extra_page_title") ?: getResString(com.briretia.commonbiz.R.string.threeds_verification)
                    }

                    override fun onPageEvent(activity: Activity?, channel: PaymentChannel, event: PageEvent, extras: Bundle) {
                        // Each OPEN_PAGE on a saving channel adds one observer, and only to
                        // activities that are LifecycleOwners. The observer is given 1800000 in
                        // test environments and 600000 otherwise.
                        if (event == PageEvent.OPEN_PAGE && channel.isSame(PaymentChannelIds.saving) && activity is LifecycleOwner) {
                            activity.lifecycle.addObserver(
                                SavingCustomerTimeoutObserver(
                                    activity,
                                    if (DebugUtils.isTestEnvironment()) 1800000L else 600000L
                                )
                            )
                        }
                    }

                    override fun interceptUrl(activity: Activity?, url: String): Boolean {
                        return if (activity == null) false else when {
                            url.startsWith("gcash://") -> GcashLauncher.launch(activity, url)
                            else -> false
                        }
                    }
                })
        )
    }
}
