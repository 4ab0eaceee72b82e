package com.briretia.paylater.moudle.kyc.newocr

import com.briretia.commonbiz.user.OCREntity
import java.io.Serializable

/**
 * What a page of the OCR step tells its host through a fragment result (under
 * "FRAGMENT_RESULT_ACTION"): the landing page's outcome.
 */
sealed class FragmentAction : Serializable {
    /** The page's choice ([entity], its photo source) when [isSuccess], or Back when [isCancelled]. */
    data class LandingPageAction(
        val entity: OCREntity?,
        val isSuccess: Boolean,
        val isCancelled: Boolean,
    ) : FragmentAction()
}
