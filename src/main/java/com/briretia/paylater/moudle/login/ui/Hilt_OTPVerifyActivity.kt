package com.briretia.paylater.moudle.login.ui

import androidx.lifecycle.ViewModelProvider
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import componentmanagers.ComponentManager
import componentsupport.ComponentManagerHolder
import componentsupport.ComponentOwner
import databinding.ActivityOtpverifyBinding
import viewmodelsupport.ViewModelFactories

/**
 * What Hilt generates for [OTPVerifyActivity] (@AndroidEntryPoint): the component injects it as soon
 * as it has a context, and builds its view models.
 */
abstract class Hilt_OTPVerifyActivity : BaseBindingActivity<ActivityOtpverifyBinding>(), ComponentManagerHolder {
    private val componentManager by lazy { ComponentManager(this) }
    private var injected = false

    init {
        addOnContextAvailableListener { inject() }
    }

    override fun componentManager(): ComponentOwner = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    private fun inject() {
        if (injected) return
        injected = true
        (generatedComponent() as OTPVerifyActivity_GeneratedInjector).injectOTPVerifyActivity(this as OTPVerifyActivity)
    }
}

interface OTPVerifyActivity_GeneratedInjector {
    fun injectOTPVerifyActivity(otpVerifyActivity: OTPVerifyActivity)
}
