package com.briretia.paylater.moudle.kyc.personalinfo.ui

/** What Hilt generates for [PersonalInfoActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_PersonalInfoActivity : BasePersonalInfoActivity() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as PersonalInfoActivity_GeneratedInjector).injectPersonalInfoActivity(this as PersonalInfoActivity)
            }
        }
    }
}

interface PersonalInfoActivity_GeneratedInjector {
    fun injectPersonalInfoActivity(personalInfoActivity: PersonalInfoActivity)
}
