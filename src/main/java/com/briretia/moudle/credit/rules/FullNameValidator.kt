/*
 * Validates a full name of 2 to 100 characters. Typing is capped at 100 characters and passes
 * through RegexInputFilter with FULL_NAME_REGEX.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.RegexInputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class FullNameValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun textChangedValid(s: String?): Boolean {
        return isValidate(s)
    }

    private fun isValidate(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
                false
            }
            // "A" fails with the limit message and "Al" passes; success leaves errorMsg unchanged.
            s.length < 2 || s.length > 100 -> {
                errorMsg = ResourceUtils.getString(R.string.kyc_characters_number_limit)
                false
            }
            else -> {
                true
            }
        }
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(
            InputFilter.LengthFilter(100),
            RegexInputFilter(FULL_NAME_REGEX)
        )
    }

    companion object {
        /**
         * Allows letters, dot, space and hyphen, as in "A. B-C".
         */
        private const val FULL_NAME_REGEX = "[a-zA-Z. -]+"
    }
}
