/*
 * Lazily hands out the activity's default view model factory, read each time it is invoked rather
 * than captured at construction.
 */
package com.briretia.paylater.moudle.kyc.ocr

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

// Supplies the activity's default view model factory.
class ActivityFactoryProducer1(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
