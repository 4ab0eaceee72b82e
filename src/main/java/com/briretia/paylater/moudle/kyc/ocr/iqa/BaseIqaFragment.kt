package com.briretia.paylater.moudle.kyc.ocr.iqa

import androidx.databinding.ViewDataBinding
import com.briretia.paylater.moudle.kyc.ocr.BaseOcrModuleActivity
import com.briretia.paylater.moudle.kyc.ocr.fragment.BaseBindingFragment2
import com.briretia.core.analytics.PageInfo

/**
 * A page of the OCR step's IQA camera: a binding page (see [BaseBindingFragment2]) whose
 * analytics page is the one of the OCR screen it is shown in.
 */
abstract class BaseIqaFragment<B : ViewDataBinding> : BaseBindingFragment2<B>() {
    /** The OCR screen's analytics page, or null outside of it. */
    fun currentPage(): PageInfo? = (activity as? BaseOcrModuleActivity<*>)?.getAnalyticsPage()
}
