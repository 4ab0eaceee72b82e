/*
 * Supplies CreationExtras for a lazily resolved store owner. A non-null producer result wins.
 * Otherwise it uses the owner's default extras when the owner implements
 * HasDefaultViewModelProviderFactory, else CreationExtras.Empty.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

import kotlin.Lazy

class OcrCameraFragmentOwnerCreationExtras(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: ownerDelegate.value.let { owner ->
            (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        }
    }
}
