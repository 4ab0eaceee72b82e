/*
 * Lazily returns the activity's view model store, fetched on each invocation rather than captured
 * at construction.
 */
package com.briretia.paylater.moudle.kyc.ocr

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

// Supplies the activity's view model store.
class ActivityStoreProducer2(private val activity: ComponentActivity) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
