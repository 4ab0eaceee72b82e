/*
 * Supplies view-model creation extras for a fragment, using the given producer when there is one
 * and otherwise the host activity's defaults.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

public class OcrGalleryFragmentActivityViewModelExtras(private val extrasProducer: (() -> CreationExtras)?,private val thisActivityViewModels: Fragment): () -> CreationExtras  {
    override operator fun invoke(): CreationExtras {
        // requireActivity throws when the fragment is not attached to an activity, so this must
        // only be invoked while it is attached.
        return extrasProducer?.invoke() ?: thisActivityViewModels.requireActivity().defaultViewModelCreationExtras
    }
}
