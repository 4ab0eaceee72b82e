/*
 * Validates a company phone number: digits with an optional leading 0 and then 2 to 9, 9 to 13
 * characters long. Format is tested before length, so a bad prefix reports the format message even
 * when the length is also wrong.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class CompanyPhoneValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun textChangedValid(s: String?): Boolean {
        return isValidate(s)
    }

    private fun check(s: String): Boolean {
        // matches needs the whole string to fit: "0212345678" passes, while "0112345678" fails on
        // its second digit. Any letter fails.
        return Regex(COMPANY_RULE).matches(s)
    }

    private fun isValidate(s: String?): Boolean {
        return when {
            !s.isNullOrEmpty() -> {
                if (check(s)) {
                    if (checkLength(s)) {
                        errorMsg = ""
                        true
                    } else {
                        errorMsg = ResourceUtils.getString(R.string.invalid_length_mobile_number)
                        false
                    }
                } else {
                    errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_format_is_invalid_error)
                    false
                }
            }
            else -> {
                errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
                false
            }
        }
    }

    private fun checkLength(s: String): Boolean {
        // "021234567" has 9 characters and passes; 14 or more cannot be typed past the
        // 13-character filter.
        return s.length in 9..13
    }

    override fun getInputType(): Int {
        // 2 equals InputType.TYPE_CLASS_NUMBER in the Android SDK, which asks for a numeric
        // keyboard.
        return 2
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(13))
    }

    companion object {
        private const val COMPANY_RULE = "^0?[2-9][0-9]*"
    }
}
