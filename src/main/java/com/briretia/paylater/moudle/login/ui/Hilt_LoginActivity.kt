package com.briretia.paylater.moudle.login.ui

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.ActivityLoginBinding

/** What Hilt generates for [LoginActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_LoginActivity : BaseBindingActivity<ActivityLoginBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as LoginActivity_GeneratedInjector).injectLoginActivity(this as LoginActivity)
            }
        }
    }
}

interface LoginActivity_GeneratedInjector {
    fun injectLoginActivity(loginActivity: LoginActivity)
}
