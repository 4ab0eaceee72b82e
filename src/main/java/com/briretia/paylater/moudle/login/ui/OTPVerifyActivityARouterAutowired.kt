/*
 * Copies intent extras into an OTPVerifyActivity's @Autowired fields. The keys match those fields'
 * annotation names, and each field's current value is the fallback when its key is absent.
 */
package com.briretia.paylater.moudle.login.ui

import android.os.Bundle
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

open class `OTPVerifyActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        // Throws ClassCastException if the target is any other type.
        val substitute = target as OTPVerifyActivity
        val extras: Bundle? = substitute.intent.extras
        // With no extras bundle, the existing phoneNumber is kept unchanged.
        substitute.phoneNumber = (if (null == extras) substitute.phoneNumber
        else extras.getString("phone_number", substitute.phoneNumber))
        // getBooleanExtra returns the given default when the key or the extras are missing.
        substitute.marketingConsent =
            substitute.intent.getBooleanExtra("marketing_consent_data", substitute.marketingConsent)
        substitute.userPaymentPasscode =
            substitute.intent.getBooleanExtra("user_payment_passcode", substitute.userPaymentPasscode)
    }
}
