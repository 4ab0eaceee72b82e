/*
 * Supplies CreationExtras for building an activity-scoped ViewModel from a fragment, preferring
 * the caller's producer.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityViewModelCreationExtras5(
        private val extrasProducer: (() -> CreationExtras?)?,
        private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // If the producer is null or returns null, the host activity's default extras are used.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
