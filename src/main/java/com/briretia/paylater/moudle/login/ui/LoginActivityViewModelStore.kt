/*
 * Returns the activity's ViewModelStore, which keeps activity-scoped ViewModels across
 * configuration changes.
 */
package com.briretia.paylater.moudle.login.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class LoginActivityViewModelStore(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
