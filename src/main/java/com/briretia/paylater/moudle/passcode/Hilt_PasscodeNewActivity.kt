package com.briretia.paylater.moudle.passcode

import com.briretia.paylater.challenge.BaseChallengeActivity
import databinding.PasscodeBinding

/** What Hilt generates for [PasscodeNewActivity]: the component injects it once it has a context. */
abstract class Hilt_PasscodeNewActivity : BaseChallengeActivity<PasscodeBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as PasscodeNewActivity_GeneratedInjector).injectPasscodeNewActivity(this as PasscodeNewActivity)
            }
        }
    }
}

interface PasscodeNewActivity_GeneratedInjector {
    fun injectPasscodeNewActivity(passcodeNewActivity: PasscodeNewActivity)
}
