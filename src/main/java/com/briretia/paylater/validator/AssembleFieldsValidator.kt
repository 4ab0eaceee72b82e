package com.briretia.paylater.validator

import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

/**
 * A field put together from sub fields on a page of its own (the second personal-info page): its
 * text is the sub fields' values joined, and at least one of them must have been filled.
 */
class AssembleFieldsValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean = isFilled(s)

    override fun textChangedValid(s: String?): Boolean = isFilled(s)

    private fun isFilled(s: String?): Boolean {
        errorMsg = if (s.isNullOrBlank()) ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error) else ""
        return !s.isNullOrBlank()
    }
}
