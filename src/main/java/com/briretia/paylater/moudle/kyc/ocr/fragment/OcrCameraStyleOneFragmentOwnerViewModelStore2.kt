/*
 * Casts the producer's result to ViewModelStoreOwner on each call, throwing if it is null or not
 * an owner.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.lifecycle.ViewModelStoreOwner

class OcrCameraStyleOneFragmentOwnerViewModelStore2(private val ownerProducer: () -> Any?) : () -> ViewModelStoreOwner {
    operator override fun invoke() = ownerProducer() as ViewModelStoreOwner
}
