/*
 * Validates an employer name: it must be non-empty, 3 to 100 characters long and contain one ASCII
 * letter. The name is checked by one shared routine for both triggers. Input passes through a
 * 100-character cap, SpecialCharInputFilter and SpaceDeleteInputFilter.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.SpaceDeleteInputFilter
import com.briretia.core.utils.SpecialCharInputFilter
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class CompanyNameValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return isValidate(s)
    }

    override fun textChangedValid(s: String?): Boolean {
        return isValidate(s)
    }

    private fun checkLength(s: String): Boolean {
        // The range is inclusive: "AB" fails and "ABC" passes. 100 characters is the longest
        // accepted, matching the LengthFilter cap.
        return s.length in 3..100
    }

    /**
     * Checks run in order and the first failure sets errorMsg. Success leaves errorMsg unchanged.
     */
    private fun isValidate(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                // The early return leaves isValidate with the same false the branch would yield.
                return false
            }
            !checkLength(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_company_name_characters_length_error_tip)
                false
            }
            // The class holds ASCII letters only, so one letter anywhere satisfies this check.
            !Regex(COMPANY_NAME_REGEX).containsMatchIn(s) -> {
                errorMsg = ResourceUtils.getString(R.string.personal_info_invalid_employer_name_error)
                false
            }
            else -> true
        }
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(
            InputFilter.LengthFilter(100),
            SpecialCharInputFilter(),
            SpaceDeleteInputFilter()
        )
    }

    companion object {
        private const val COMPANY_NAME_REGEX = "[A-Za-z]+"
    }
}
