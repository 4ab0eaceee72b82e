/*
 * At construction, registers a one-time injection that casts the generated component to the
 * injector interface below and hands it this activity.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.ActivityPersonalInfoEntryBinding

/** What Hilt generates for [PersonalInfoEntryActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_PersonalInfoEntryActivity : BaseBindingActivity<ActivityPersonalInfoEntryBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            // The flag limits injection to one run if the listener fires again; it is set before
            // the cast and the call.
            if (!injected) {
                injected = true
                (generatedComponent() as PersonalInfoEntryActivity_GeneratedInjector).injectPersonalInfoEntryActivity(this as PersonalInfoEntryActivity)
            }
        }
    }
}

interface PersonalInfoEntryActivity_GeneratedInjector {
    fun injectPersonalInfoEntryActivity(personalInfoEntryActivity: PersonalInfoEntryActivity)
}
