/*
 * Turns an untyped owner producer into a ViewModelStoreOwner producer.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwner2(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner {
        // The cast throws ClassCastException if the produced object is not a ViewModelStoreOwner.
        return ownerProducer() as ViewModelStoreOwner
    }
}
