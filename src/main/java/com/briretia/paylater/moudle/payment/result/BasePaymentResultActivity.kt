package com.briretia.paylater.moudle.payment.result

import androidx.lifecycle.Observer
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.payment.result.ui.viewModel.BasePaymentResultViewModel
import databinding.ActivityBasePaymentSuccessBinding
import javax.inject.Inject

/**
 * A payment result page (layout activity_base_payment_success): its title, the order it is for
 * (bound by [bindOrderViews]) and a primary button that runs the view model's primary action or
 * else [onPrimaryButtonClick]. The page styles its own window.
 */
abstract class BasePaymentResultActivity : BaseBindingActivity<ActivityBasePaymentSuccessBinding>() {
    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as BasePaymentResultActivity_GeneratedInjector).injectBasePaymentResultActivity(this)
            }
        }
    }

    abstract val viewModel: BasePaymentResultViewModel
    abstract val titleText: String
    abstract val orderId: String
    abstract val bizType: String
    abstract val transactionType: String

    protected abstract fun bindOrderViews()

    protected abstract fun onPrimaryButtonClick()

    override fun getLayoutId() = R.layout.activity_base_payment_success

    override fun initViewBinding(binding: ActivityBasePaymentSuccessBinding) {
        binding.tvTitle.text = titleText
        viewModel.buttonText.observe(this, Observer { binding.btnOk.text = it })
        binding.btnOk.setOnClickListener { viewModel.primaryAction?.invoke() ?: onPrimaryButtonClick() }
        bindOrderViews()
    }
}

interface BasePaymentResultActivity_GeneratedInjector {
    fun injectBasePaymentResultActivity(activity: BasePaymentResultActivity)
}
