package com.briretia.payment.bind.ui.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.commonbiz.network.ChallengeResponse
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.router.MessageType
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.showToast
import com.briretia.payment.R
import com.briretia.payment.bind.ui.handleIvsMessage
import com.briretia.payment.v1.bind.ui.viewModel.BaseAddPaymentMethodViewModel
import databinding.BaseActivityBinding

/**
 * A screen that adds a payment method of [paymentMethodType]: a title bar over a content area the
 * subclass fills in [initBinding], and the binding steps of BindPaymentExtensions run on its
 * [viewModel]. A security verification the backend asks for runs through [FlowEngine]; when it
 * passes, the binding is asked for again. A linked method ends the screen with the new asset.
 */
abstract class BaseAddPaymentMethodActivity : BaseBindingActivity<BaseActivityBinding>() {
    abstract val paymentMethodType: String

    open val viewModel: BaseAddPaymentMethodViewModel get() = provideViewModel()!!

    abstract fun provideViewModel(): BaseAddPaymentMethodViewModel?

    override fun getLayoutId(): Int = R.layout.base_activity

    override fun initViewBinding(binding: BaseActivityBinding) = bindContent(binding)

    override fun initData() = loadInitialData()

    fun getDataBinding(): ViewDataBinding = binding

    protected open fun bindContent(binding: ViewDataBinding?) = initBinding(binding as BaseActivityBinding)

    open fun initBinding(binding: BaseActivityBinding) {
        binding.toolbar.visibility = if (isToolbarEnabled()) View.VISIBLE else View.GONE
        binding.toolbar.title = getTitleText()
        binding.toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    protected open fun loadInitialData() {}

    open fun getTitleText(): String = ""

    open fun isToolbarEnabled(): Boolean = true

    /** Runs the verification [challenge] asks for; none (null) leaves the screen as it is. */
    fun onVerifyResult(challenge: ChallengeResponse?) {
        challenge ?: return
        FlowEngine.start(this, challenge, bundleOf("scenario" to challenge.scenario))
    }

    override fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {
        handleIvsMessage(MessageType.MESSAGE_TYPE_IVS, challengeResult, emptyMap<String, Any?>())
    }

    /**
     * The method is linked: says so ([defaultText] when it became the default, else [text]) and
     * ends the screen with the new [asset] as its result.
     */
    fun showPaymentAsset(asset: PaymentAsset?, defaultText: Int, text: Int) {
        getString(if (viewModel.isDefault()) defaultText else text).showToast(ToastType.SUC)
        setResult(RESULT_OK, Intent().putExtra("PAYMENT_ASSET", asset))
        finish()
    }
}
