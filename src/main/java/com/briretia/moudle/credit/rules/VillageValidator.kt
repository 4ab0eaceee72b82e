/*
 * Validates a village name: typing only requires non-empty text, while focus loss also requires at
 * least one ASCII letter, and input is capped at 50 characters.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class VillageValidator : BaseValidator() {
    override fun textChangedValid(s: String?): Boolean {
        return !s.isNullOrEmpty()
    }

    override fun loseFocusValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else if (!Regex("[A-Za-z]+").containsMatchIn(s)) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_must_contain_letters)
            false
        } else {
            errorMsg = ""
            true
        }
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(50))
    }
}
