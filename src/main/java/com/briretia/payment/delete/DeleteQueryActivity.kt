/*
 * Shows a bank-unlink transition page that repeatedly queries the server for how a bank account
 * deletion ended. The activity reads the earlier delete response and the chosen asset from its
 * intent extras, then gives LinkBankTransitionPage a callback whose onAction runs one query by
 * reference number. A settled status (SUCCESS or FAILED) shows a toast and finishes, and SUCCESS
 * also posts an event on the event bus. Any other status calls onTimer so the page can query
 * again. Request errors are tracked, shown as a toast unless PaymentErrorChecker handles them, and
 * end the activity.
 */
package com.briretia.payment.delete

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.mvvm.base.BaseMvvmActivity
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.QueryDeleteBankAccountResp
import com.briretia.core.analytics.AnalyticsStatusEvent
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.showToast
import com.briretia.commonbiz.network.QueryDeleteBankAccountReq
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccessWithMsg
import com.briretia.payment.R
import com.briretia.payment.bind.ui.LinkBankCallback
import com.briretia.payment.bind.ui.LinkBankTransitionPage
import databinding.ActivityQueryDeleteBinding
import eventbus.EventCenter
import payments.PaymentApiProvider
import payments.PaymentErrorChecker
import androidx.core.view.WindowCompat
import kotlinx.coroutines.flow.flow
import proto.EventOuterClass

@Route(path = "/payment/QueryDeleteActivity")
class DeleteQueryActivity : BaseMvvmActivity() {
    /**
     * Event name posted with an empty payload once a deletion succeeds.
     */
    private val assetDeleteSuccessEvent = "ASSET_DELETE_SUCCESS"
    override fun onBindingCreated(binding: ViewDataBinding) {
        // The cast needs the layout from getLayoutId to generate ActivityQueryDeleteBinding; any
        // other layout would throw ClassCastException here.
        val deleteBinding = binding as ActivityQueryDeleteBinding
        bindQueryResult(deleteBinding)
    }

    fun bindQueryResult(binding: ActivityQueryDeleteBinding) {
        val result = intent.getSerializableExtra("QueryDeleteResult") as? QueryDeleteBankAccountResp
        // Without the serialized delete response there is no reference number to query, so the
        // activity closes at once.
        if (result == null) {
            finish()
            return
        }
        // The asset is optional; its last4 only fills the toast text, and an empty string is used
        // when it is absent.
        val item = intent.getSerializableExtra("PaymentMethodAsset") as? PaymentAsset
        gotoLinkTransitionPage(result, item)
    }

    private fun gotoLinkTransitionPage(
        result: QueryDeleteBankAccountResp,
        item: PaymentAsset?
    ) {
        LinkBankTransitionPage.show(
            this,
            pageType = "unlink_account",
            callback = object : LinkBankCallback<QueryDeleteBankAccountResp> {
                // Each call sends one query built from referenceNo and paymentMethodType, which
                // falls back to EDDA when null, and maps the reply to a resource before branching.
                override suspend fun onAction(
                    page: LinkBankTransitionPage<QueryDeleteBankAccountResp>,
                    onTimer: () -> Unit
                ) = flow { emit(PaymentApiProvider.getAtomeAPI().getDeleteBankAccountResult(QueryDeleteBankAccountReq(
                    result.referenceNo,
                    result.paymentMethodType ?: "EDDA"
                ))) }
                    .asFlowResource()
                    .onSuccessWithMsg { queryResult, _, _ ->
                        if (queryResult != null) {
                            // Only SUCCESS and FAILED end the flow here.
                            when (queryResult.deleteStatus) {
                                "SUCCESS", "FAILED" -> {
                                    // The text for the outcome (success or failure) becomes
                                    // the toast message.
                                    val fail = StringUtils.getString(
                                        if (queryResult.deleteStatus == "SUCCESS") R.string.unlink_bank_acount_success else R.string.unlink_bank_account_failed,
                                        item?.last4 ?: ""
                                    )
                                    handleDeleteStatus(queryResult.deleteStatus, fail)
                                    AnalyticsTracker.trackEvent(
                                        proto.ActionOuterClass.Action.BankAccountUnlinkResult,
                                        page.getAnalyticsPage(),
                                        status = AnalyticsStatusEvent(EventOuterClass.StatusMessage.Status.Success)
                                    )
                                }
                                // Deletion not settled yet: wait for the next query
                                else -> onTimer()
                            }
                        } else {
                            // A successful call with no body closes the activity without a toast
                            // or event.
                            finishActivity()
                        }
                    }
                    .onError { e, status, statusMessage ->
                        AnalyticsTracker.trackEvent(
                            proto.ActionOuterClass.Action.BankAccountUnlinkResult,
                            page.getAnalyticsPage(),
                            status = AnalyticsStatusEvent(
                                EventOuterClass.StatusMessage.Status.Failure,
                                statusMessage,
                                status
                            )
                        )
                        // When the checker returns true it has dealt with the error; otherwise the
                        // server message is toasted, and a null message shows nothing.
                        val handle = PaymentErrorChecker().handleCommonError(status, statusMessage)
                        if (!handle && statusMessage != null) {
                            statusMessage.showToast()
                        }
                        // Every error closes the activity, so no further queries run.
                        finish()
                    }

                // Lets the success branch close the activity from inside the callback object.
                fun finishActivity() {
                    finish()
                }
            }
        )
    }

    fun onCleared() {

    }

    /**
     * Treats the first argument as the delete status and the second as toast text; any other
     * status does nothing and leaves the activity open.
     */
    private fun handleDeleteStatus(
        transactionRefNumber: String?,
        totalAmount: String?
    ) = if (transactionRefNumber == "SUCCESS") {
        if (totalAmount != null) {
            totalAmount.showToast(ToastType.SUC)
        }
        // Posted before finish so that subscribers hear of the removed asset.
        EventCenter.getInstance().getEventBus().post(assetDeleteSuccessEvent, emptyMap<String, String?>())
        finish()
    } else if (transactionRefNumber == "FAILED") {
        if (totalAmount != null) {
            totalAmount.showToast(ToastType.FAIL)
        }
        finish()
    } else {
    }

    override fun getLayoutId() = R.layout.activity_query_delete
    override fun setupWindow(statusBarColor: Bundle?): Boolean {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        return false
    }
}
