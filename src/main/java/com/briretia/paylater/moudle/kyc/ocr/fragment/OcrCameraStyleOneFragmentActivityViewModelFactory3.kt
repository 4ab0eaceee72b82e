/*
 * Lazily returns the host activity's default ViewModel factory, looking the activity up on each
 * call and throwing if the fragment is detached.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class OcrCameraStyleOneFragmentActivityViewModelFactory3(private val fragment: Fragment) : () -> ViewModelProvider.Factory {
    operator override fun invoke() =
        fragment.requireActivity().defaultViewModelProviderFactory
}
