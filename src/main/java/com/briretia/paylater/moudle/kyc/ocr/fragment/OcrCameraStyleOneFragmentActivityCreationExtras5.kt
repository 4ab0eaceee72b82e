/*
 * Lazily yields ViewModel creation extras, preferring the supplied producer over the host
 * activity's defaults.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class OcrCameraStyleOneFragmentActivityCreationExtras5(
        private val extrasProducer: (() -> CreationExtras?)?,
        private val fragment: Fragment
) : () -> CreationExtras {
    operator override fun invoke(): CreationExtras {
        // A null producer or a null result falls back to the activity; requireActivity throws when
        // the fragment is detached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
