/*
 * Returns the host activity's ViewModelStore, so ViewModels fetched through it are shared by that
 * activity's fragments.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class OcrCameraFragmentActivityViewModelStore(private val fragment: Fragment) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
