package com.briretia.core.validator

import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.R

/** The job's position, picked from a list: a pick is required. */
class PositionValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean = isPicked(s)

    override fun textChangedValid(s: String?): Boolean = isPicked(s)

    private fun isPicked(s: String?): Boolean {
        errorMsg = if (s.isNullOrBlank()) ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error) else ""
        return !s.isNullOrBlank()
    }
}
