/*
 * Lazily returns the host activity's ViewModelStore; requireActivity throws if the fragment is not
 * attached when invoked.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class OcrCameraStyleOneFragmentActivityViewModelStore4(private val fragment: Fragment) : () -> ViewModelStore {
    operator override fun invoke() =
        fragment.requireActivity().viewModelStore
}
