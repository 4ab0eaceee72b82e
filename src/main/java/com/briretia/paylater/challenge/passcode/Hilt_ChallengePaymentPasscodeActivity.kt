/*
 * Injects the passcode activity's dependencies through its generated component the first time a
 * context becomes available. The injected flag stops a second context callback from injecting
 * again. The cast requires the running instance to be a ChallengePaymentPasscodeActivity.
 */
package com.briretia.paylater.challenge.passcode

import com.briretia.paylater.challenge.BaseChallengeActivity
import databinding.ActivityChallengePasscodeBinding

/** What Hilt generates for [ChallengePaymentPasscodeActivity]: the component injects it once it has a context. */
abstract class Hilt_ChallengePaymentPasscodeActivity : BaseChallengeActivity<ActivityChallengePasscodeBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as ChallengePaymentPasscodeActivity_GeneratedInjector)
                    .injectChallengePaymentPasscodeActivity(this as ChallengePaymentPasscodeActivity)
            }
        }
    }
}

interface ChallengePaymentPasscodeActivity_GeneratedInjector {
    fun injectChallengePaymentPasscodeActivity(activity: ChallengePaymentPasscodeActivity)
}
