package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import androidx.databinding.ViewDataBinding

/**
 * A screen that works through its layout's binding. [validateArguments] runs before the layout is
 * inflated; when it returns true (the screen's arguments are missing) the screen closes again.
 */
abstract class BaseBindingActivity<B : ViewDataBinding> : BaseMvvmActivity() {
    protected lateinit var binding: B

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

    /** The result of a verification step this screen started: passed or not, with its data. */
    open fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {}
}
