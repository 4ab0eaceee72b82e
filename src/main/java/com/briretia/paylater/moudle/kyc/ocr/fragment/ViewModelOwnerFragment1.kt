/*
 * Owner producer that always returns the fragment it was built with.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment

class ViewModelOwnerFragment1(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment {
        return fragment
    }
}
