/*
 * Returns the ViewModelStore of a lazily resolved owner; the Lazy is initialized on first read and
 * the same owner is reused afterwards.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class OcrCameraStyleOneFragmentOwnerViewModelStore3(private val ownerDelegate: Lazy<ViewModelStoreOwner>) : () -> ViewModelStore {
    operator override fun invoke() =
        ownerDelegate.value.viewModelStore
}
