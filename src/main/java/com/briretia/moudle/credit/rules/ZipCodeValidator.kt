/*
 * Validates a numeric zip code, with typing and focus loss applying the same rules. Empty text
 * gets the not-empty message, fewer than 5 characters gets a minimum-length message formatted with
 * 5, and any other text clears errorMsg.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import android.text.InputType
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R

class ZipCodeValidator : BaseValidator() {

    private fun checkLength(s: String): Boolean {
        // Only a minimum is checked here, while the upper bound of 10 comes from the LengthFilter;
        // "1234" fails and "12345" passes.
        return s.length >= 5
    }

    override fun textChangedValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else if (!checkLength(s)) {
            errorMsg = ResourceUtils.getString(
                R.string.personal_info_min_characters_error, 5
            )
            false
        } else {
            errorMsg = ""
            true
        }
    }

    override fun loseFocusValid(s: String?): Boolean {
        return if (s.isNullOrEmpty()) {
            errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
            false
        } else if (!checkLength(s)) {
            errorMsg = ResourceUtils.getString(
                R.string.personal_info_min_characters_error, 5
            )
            false
        } else {
            errorMsg = ""
            true
        }
    }

    /**
     * The number input type brings up a numeric keyboard, which matches the digit-only zip code
     * this class checks.
     */
    override fun getInputType(): Int {
        return InputType.TYPE_CLASS_NUMBER
    }

    override fun getInputFilters(): Array<InputFilter> {
        return arrayOf(InputFilter.LengthFilter(10))
    }
}
