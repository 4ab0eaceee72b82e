/*
 * Returns the activity's default ViewModelProvider.Factory on every invoke.
 */
package com.briretia.paylater.moudle.login.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class LoginActivityFactory(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
