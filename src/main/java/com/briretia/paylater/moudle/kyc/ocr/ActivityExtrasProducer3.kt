package com.briretia.paylater.moudle.kyc.ocr

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

// Supplies the given creation extras, falling back to the activity's defaults.
class ActivityExtrasProducer3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        val function0 = extrasProducer
        // The caller's extras win; a missing producer or a null result falls back to the activity
        // defaults.
        if (function0 != null) {
            val invoke = function0.invoke()
            if (invoke != null) {
                return invoke
            }
        }
        val defaultViewModelCreationExtras = activity.defaultViewModelCreationExtras
        return defaultViewModelCreationExtras
    }
}
