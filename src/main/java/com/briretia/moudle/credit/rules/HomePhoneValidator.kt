/*
 * Validates a home phone number: non-empty, starting with 8, 08, 21 or 021 but not 84 or 084, and
 * 9 to 13 characters long. Both triggers share the same ordered checks, so format errors take
 * priority over length errors, and success clears errorMsg.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class HomePhoneValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                false
            }
            !check(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_phone_error)
                false
            }
            !checkLength(s) -> {
                errorMsg = ResourceUtils.getString(R.string.invalid_length_mobile_number)
                false
            }
            else -> {
                errorMsg = ""
                true
            }
        }
    }

    override fun textChangedValid(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                false
            }
            !check(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_phone_error)
                false
            }
            !checkLength(s) -> {
                errorMsg = ResourceUtils.getString(R.string.invalid_length_mobile_number)
                false
            }
            else -> {
                errorMsg = ""
                true
            }
        }
    }

    private fun check(s: String): Boolean {
        // The reject pattern runs first because "084..." and "84..." would otherwise pass the
        // 8-prefix rule.
        return if (Regex(HOME_PHONE_RULE_INVALID).matches(s)) {
            false
        } else {
            // "0211234567" passes through HOME_RULE and "0812345678" through MOBILE_AND_HOME_RULE;
            // "0312345678" matches neither.
            Regex(MOBILE_AND_HOME_RULE).matches(s) || Regex(HOME_RULE).matches(s)
        }
    }

    private fun checkLength(s: String): Boolean {
        // Bounds are inclusive, so 9 and 13 characters both pass.
        return s.length in 9..13
    }

    override fun getInputType(): Int {
        // 2 equals InputType.TYPE_CLASS_NUMBER in the Android SDK.
        return 2
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(13))
    }

    private companion object {
        private const val HOME_RULE = "^0?21.*"
        private const val MOBILE_AND_HOME_RULE = "^0?8.*"
        private const val HOME_PHONE_RULE_INVALID = "^(084|84).*"
    }
}
