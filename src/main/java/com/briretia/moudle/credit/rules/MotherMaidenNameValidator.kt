/*
 * Validates a mother's maiden name by running the same ordered checks on typing and on focus loss,
 * with each failure setting its own message. The checks reject empty text, then a length outside 3
 * to 50, then text equal to externalValue ignoring case, then text that JsonUtils.isJson accepts.
 * The input filters cap length at 50 and add the duplicate-space and forbidden-character filters.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.commonbiz.R
import com.briretia.core.utils.DuplicateSpaceInputFilter
import com.briretia.core.utils.ForbiddenCharsInputFilter
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator

class MotherMaidenNameValidator : BaseValidator() {
    private fun isValidate(s: String?): Boolean {
        if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(com.briretia.paylater.R.string.personal_info_not_empty_error)
            return false
        } else if (s.length < 3 || s.length > 50) {
            errorMsg =
                ResourceUtils.getString(com.briretia.paylater.R.string.personal_info_mother_maiden_name_length_error_tip)
            return false
        } else if (externalValue?.lowercase() == s.lowercase()) {
            errorMsg =
                ResourceUtils.getString(R.string.personal_info_mother_maiden_name_same_error)
            return false
        } else if (JsonUtils.isJson(s)) {
            errorMsg =
                ResourceUtils.getString(com.briretia.paylater.R.string.kyc_personal_info_format_is_invalid_error)
            return false
        }
        // Cleared on success so a message from an earlier failed check does not stay on the field.
        errorMsg = ""
        return true
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(50), DuplicateSpaceInputFilter(), ForbiddenCharsInputFilter())
    }

    override fun textChangedValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun loseFocusValid(s: String?): Boolean {
        return isValidate(s)
    }
}
