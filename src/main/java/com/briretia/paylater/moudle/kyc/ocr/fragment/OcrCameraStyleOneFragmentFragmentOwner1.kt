/*
 * Producer that always returns the same fragment it was built with.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment

class OcrCameraStyleOneFragmentFragmentOwner1(private val fragment: Fragment) : () -> Fragment {
    operator override fun invoke() =
        fragment
}
