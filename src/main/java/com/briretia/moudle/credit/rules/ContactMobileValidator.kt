/*
 * Validates a contact mobile number: non-empty, not matching a related value, starting with 8 or
 * 08, and 9 to 13 characters long. Both triggers repeat the same ordered checks, and the first
 * failure sets errorMsg. validateByParentText applies the not-equal test from the other field's
 * side.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class ContactMobileValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                // The early return leaves the function directly with false.
                return false
            }
            // Compares externalValue with text rather than with s. It runs before the format
            // tests, so a match reports the same-number message first.
            externalValue == text -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_contact_mobile_same_error)
                false
            }
            !check(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_mobile_error)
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
                return false
            }
            externalValue == text -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_contact_mobile_same_error)
                false
            }
            !check(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_mobile_error)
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
        // "^0?8.*" accepts "08123" and "8123" but rejects "0712"; length is left to checkLength.
        return Regex(MOBILE_RULE).matches(s)
    }

    private fun checkLength(s: String): Boolean {
        // "081234567" is the 9-character minimum; the 13-character filter keeps typed input from
        // exceeding the upper bound.
        return s.length in 9..13
    }

    override fun getInputType(): Int {
        // 2 equals InputType.TYPE_CLASS_NUMBER in the Android SDK.
        return 2
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(13))
    }

    override fun validateByParentText(s: String?): Boolean {
        // True when the given value is empty or differs from this field's text; equal values fail.
        return s.isNullOrEmpty() || s != text
    }

    companion object {
        private const val MOBILE_RULE = "^0?8.*"
    }
}
