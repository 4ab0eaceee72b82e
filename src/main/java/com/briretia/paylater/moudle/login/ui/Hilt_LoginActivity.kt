package com.briretia.paylater.moudle.login.ui

import androidx.lifecycle.ViewModelProvider
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import componentmanagers.ComponentManager
import componentsupport.ComponentManagerHolder
import componentsupport.ComponentOwner
import databinding.ActivityLoginBinding
import viewmodelsupport.ViewModelFactories

/**
 * What Hilt generates for [LoginActivity] (@AndroidEntryPoint): the component injects it as soon
 * as it has a context, and builds its view models.
 */
abstract class Hilt_LoginActivity : BaseBindingActivity<ActivityLoginBinding>(), ComponentManagerHolder {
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
        (generatedComponent() as LoginActivity_GeneratedInjector).injectLoginActivity(this as LoginActivity)
    }
}

interface LoginActivity_GeneratedInjector {
    fun injectLoginActivity(loginActivity: LoginActivity)
}
