package com.briretia.paylater.moudle.login_new

import databinding.ActivityLoginNewBinding

/** What Hilt generates for [LoginNewActivity]: the component injects it once it has a context. */
abstract class Hilt_LoginNewActivity : BaseLoginActivity<ActivityLoginNewBinding, LoginEvent, LoginNewViewModel>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as LoginNewActivity_GeneratedInjector).injectLoginNewActivity(this as LoginNewActivity)
            }
        }
    }
}

interface LoginNewActivity_GeneratedInjector {
    fun injectLoginNewActivity(loginNewActivity: LoginNewActivity)
}
