/*
 * Returns the host activity's default ViewModel factory on each invoke. requireActivity throws
 * when the fragment has no activity.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class OcrCameraFragmentActivityFactory(private val fragment: Fragment) :
    () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
