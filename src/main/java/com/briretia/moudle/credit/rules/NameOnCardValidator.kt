/*
 * Validates a name-on-card field: blank text gets the empty-field message and text over 24
 * characters gets the name-on-card message, with both callbacks sharing isValidate.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.R
import com.briretia.core.utils.RegexInputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator

class NameOnCardValidator : BaseValidator() {

    init {
        errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_common_field_empty_error)
    }

    private fun isValidate(s: String?): Boolean {
        // isNullOrBlank treats null, empty and whitespace-only text alike.
        if (s.isNullOrBlank()) {
            errorMsg = ResourceUtils.getString(com.briretia.core.R.string.kyc_personal_info_common_field_empty_error)
            return false
        } else if (s.length > 24) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_name_on_card_error_tip)
            return false
        }
        return true
    }

    override fun textChangedValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun loseFocusValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun getInputFilters(): Array<InputFilter> {
        // The 24-character LengthFilter matches the limit checked in isValidate; the regex lists
        // ASCII letters, dot, space and hyphen.
        return arrayOf(RegexInputFilter("[a-zA-Z. -]+"), InputFilter.LengthFilter(24))
    }
}
