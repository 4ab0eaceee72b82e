package com.briretia.commonbiz.mvvm.base

import android.content.Intent
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import componentmanagers.ComponentManager
import componentsupport.ComponentManagerHolder
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

/**
 * A screen that works through its layout's binding, with view models the app's component builds.
 * [validateArguments] runs before the layout is inflated; when it returns true (the screen's
 * arguments are missing) the screen closes again. A security check it started ends in
 * [setChallengeResult].
 */
abstract class BaseBindingActivity<B : ViewDataBinding> : BaseMvvmActivity(), ComponentManagerHolder {
    protected lateinit var binding: B

    private val componentManager by lazy { ComponentManager(this) }

    override fun componentManager(): ComponentOwner = componentManager

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getActivityFactory(this, super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        val invalid = validateArguments(savedInstanceState)
        super.onCreate(savedInstanceState)
        if (invalid) finish()
    }

    protected open fun validateArguments(savedInstanceState: Bundle?): Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun onBindingCreated(bind: ViewDataBinding) {
        binding = bind as B
        initViewBinding(binding)
    }

    protected open fun initViewBinding(binding: B) {}

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PROCESS_REQUEST_CODE) setChallengeResult(resultCode == RESULT_OK, data?.extras)
    }

    /** The result of a verification this screen started: passed or not, with its data. */
    open fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {}
}
