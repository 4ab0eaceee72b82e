package com.briretia.paylater.moudle.login.ui

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.ActivityOtpverifyBinding

/** What Hilt generates for [OTPVerifyActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_OTPVerifyActivity : BaseBindingActivity<ActivityOtpverifyBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as OTPVerifyActivity_GeneratedInjector).injectOTPVerifyActivity(this as OTPVerifyActivity)
            }
        }
    }
}

interface OTPVerifyActivity_GeneratedInjector {
    fun injectOTPVerifyActivity(otpVerifyActivity: OTPVerifyActivity)
}
