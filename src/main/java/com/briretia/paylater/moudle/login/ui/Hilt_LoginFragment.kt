package com.briretia.paylater.moudle.login.ui

import android.content.Context
import componentsupport.ComponentOwner
import databinding.FragmentLoginBinding

/** What Hilt generates for [LoginFragment]: its host's component injects it when it is attached. */
abstract class Hilt_LoginFragment : LoginBaseFragment<FragmentLoginBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as LoginFragment_GeneratedInjector)
            .injectLoginFragment(this as LoginFragment)
    }
}

interface LoginFragment_GeneratedInjector {
    fun injectLoginFragment(loginFragment: LoginFragment)
}
