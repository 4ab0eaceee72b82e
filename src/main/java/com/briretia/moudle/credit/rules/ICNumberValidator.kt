/*
 * Checks an identity-number field. Input is limited to digits and 16 characters, and both typing
 * and focus loss run the same test. That test rejects blank text with the empty-field message and
 * any length other than 16 with the format message.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import android.text.InputType
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class ICNumberValidator : BaseValidator() {

    init {
        errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
    }

    private fun isValidate(s: String?): Boolean {
        if (s?.isBlank() == true) {
            errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
            return false
        } else if (s?.length != 16) {
            errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_format_is_invalid_error)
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
        return arrayOf(InputFilter.LengthFilter(16))
    }

    override fun getInputType(): Int {
        return InputType.TYPE_CLASS_NUMBER
    }
}
