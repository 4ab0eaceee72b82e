/*
 * Drives adding a payment method: it starts a binding through the repo, verifies what the card
 * binding web page returns, and builds that page's arguments. A shared reference is read when
 * verifying and refreshed from each successful verification response. Results recorded through
 * addResult decide whether later initPaymentBinding calls attach source extras, so they must be
 * recorded before the next init call.
 */
package com.briretia.payment.v1.bind.ui.viewModel

import androidx.core.os.bundleOf
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.ActionForm
import com.briretia.commonbiz.network.PaymentBindingInitReq
import com.briretia.commonbiz.network.PaymentBindingResultReq
import com.briretia.commonbiz.network.PaymentBindingResultResp
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.ImproveInfoProgressIndicator
import com.briretia.payment.v1.bind.data.BindPaymentMethodRepo
import bindcard.CardBindingWebPage
import bindcard.toBindingExtra
import kotlinx.coroutines.flow.map
import java.util.concurrent.atomic.AtomicReference

abstract class BaseAddPaymentMethodViewModel(
    open val repo: BindPaymentMethodRepo,
    private val userRepo: UserRepo,
) : BaseViewModel(), CardBindingWebPage {
    val reference = AtomicReference<String?>()
    val progressSteps by lazy { createProgressSteps() }
    var statusMessage: String? = null
    var verified = false
    /**
     * Built on first read of progressSteps: three steps with the values 2, 2 and 1.
     */
    private fun createProgressSteps() = listOf(
        ImproveInfoProgressIndicator.Step(2),
        ImproveInfoProgressIndicator.Step(2),
        ImproveInfoProgressIndicator.Step(1),
    )

    /**
     * Only ever appended to here, so one recorded true stops every later initPaymentBinding call
     * from sending the extras map.
     */
    private val results = mutableListOf<Boolean>()
    fun addResult(result: Boolean) {
        results.add(result)
    }

    /** Whether the method being added becomes the user's default one; a linked bank account does not. */
    open fun isDefault(): Boolean = false

    fun initPaymentBinding(
        scenario: String?,
        paymentMethodType: String,
        channel: String?,
        source: String?,
        sourceCode: String?,
        isScbLoan: Boolean?,
    ) = repo.initPaymentMethodBinding(
        PaymentBindingInitReq(
            scenario,
            paymentMethodType,
            channel,
            // extra info is only sent while no result has been recorded as true
            if (sourceCode != null && results.none { it }) {
                // For example, source null with isScbLoan null sends source "BNPL" and isScbLoan
                // false, alongside sourceCode as the scenario.
                mapOf(
                    "source" to (source ?: "BNPL"),
                    "scenario" to sourceCode,
                    "isScbLoan" to (isScbLoan == true)
                )
            } else null
        )
    )


    /**
     * With no reference set, the request carries an empty string; a form without a type is sent as
     * USER_CARD, and the verified flag is passed as keepOriginalChannel.
     */
    fun verifyCardBindingResult(actionForm: ActionForm) =
        repo.verifyPaymentBindingResult(
            PaymentBindingResultReq(
                reference = reference.get() ?: "",
                paymentMethodType = actionForm.paymentMethodType ?: "USER_CARD",
                keepOriginalChannel = verified,
                actionForm = actionForm,
                billPay = actionForm.toBindingExtra()
            )
        ).map {
            if (it.code == ApiResponse.SUCCESS) {
                // Takes the response's referenceNo when present and otherwise keeps the current
                // reference; failed responses pass through with the reference untouched.
                val ref = (it.data as PaymentBindingResultResp?)?.referenceNo ?: reference.get()
                reference.set(ref)
            }
            it
        }

    /**
     * Only the EDDA channel gets a close button and the bank-account title; any other channel gets
     * the 3DS verification title and no close button.
     */
    override fun buildWebPageArgs(channel: String, uiType: String?) = bundleOf(
        "extra_show_close_button" to (channel == "EDDA"),
        "extra_page_title" to if (channel == "EDDA") {
            ResourceUtils.getString(R.string.link_bank_account)
        } else {
            ResourceUtils.getString(R.string.threeds_verification)
        }
    )
}
