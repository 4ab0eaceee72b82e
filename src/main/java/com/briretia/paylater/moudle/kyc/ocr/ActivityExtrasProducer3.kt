/*
 * Acts as a lazy source of creation extras for view model lookup, preferring what the supplied
 * producer returns and otherwise using the activity's defaults.
 */
package com.briretia.paylater.moudle.kyc.ocr

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Supplies the given creation extras, falling back to the activity's defaults.
class ActivityExtrasProducer3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        if (extrasProducer != null) {
            val extras = extrasProducer.invoke()
            // A null result is treated like a missing producer, so the activity's defaults are
            // used.
            if (extras != null) {
                return extras
            }
        }
        return activity.defaultViewModelCreationExtras
    }
}
