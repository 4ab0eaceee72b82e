/*
 * Validates a contact name: it must be non-empty, contain one ASCII letter and differ from a
 * related value held by the base validator. Both triggers run the same three checks in order.
 * validateByParentText applies the not-equal test from the other field's side.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class ContactNameValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                return false
            }
            // One letter anywhere suffices: "Jo 2" passes, while "1234" fails with the letters
            // message.
            !Regex(COMPANY_NAME_REGEX).containsMatchIn(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_must_contain_letters)
                false
            }
            // Checked after the letters test, so a digits-only duplicate shows the letters message
            // rather than the same-name message.
            externalValue == text -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_contact_name_same_error)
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
            !Regex(COMPANY_NAME_REGEX).containsMatchIn(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_must_contain_letters)
                false
            }
            externalValue == text -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_contact_name_same_error)
                false
            }
            else -> {
                errorMsg = ""
                true
            }
        }
    }

    override fun getInputFilters(): Array<InputFilter> {
        // Caps names at 50 characters; the checks set no length bound.
        return arrayOf(
            InputFilter.LengthFilter(50)
        )
    }

    override fun validateByParentText(s: String?): Boolean {
        // Empty input from the other field passes; otherwise it must differ from this field's
        // text.
        return s.isNullOrEmpty() || s != text
    }

    companion object {
        private const val COMPANY_NAME_REGEX = "[A-Za-z]+"
    }
}
