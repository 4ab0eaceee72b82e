/*
 * Validates a free-text address: it must be non-empty, at least five characters long and contain
 * one ASCII letter. The matching error text goes into errorMsg. Both the focus-loss check and the
 * text-change check run the same ordered tests, so the first failure decides the message.
 */
package com.briretia.moudle.credit.rules

import android.text.InputFilter
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.validator.BaseValidator
import com.briretia.paylater.R
import kotlin.text.Regex

class AddressValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean {
        return when {
            s.isNullOrEmpty() -> {

                errorMsg = ResourceUtils.getString(R.string.personal_info_not_empty_error)
                false
            }
            // Length is tested before letters, so "ab" gets the length message, not the letters
            // one.
            !checkLength(s) -> {

                errorMsg = ResourceUtils.getString(R.string.personal_info_min_characters_error, MIN_ADDRESS_LENGTH)
                false
            }
            // containsMatchIn lets one letter anywhere pass, so "12 Ab" is accepted once it has
            // cleared the length test.
            !Regex(ADDRESS_REGEX).containsMatchIn(s) -> {

                errorMsg = ResourceUtils.getString(R.string.personal_info_must_contain_letters)
                false
            }
            else -> {
                // Cleared on success so no message from an earlier failure remains.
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
            !checkLength(s) -> {

                errorMsg = ResourceUtils.getString(R.string.personal_info_min_characters_error, MIN_ADDRESS_LENGTH)
                false
            }
            !Regex(ADDRESS_REGEX).containsMatchIn(s) -> {

                errorMsg = ResourceUtils.getString(R.string.personal_info_must_contain_letters)
                false
            }
            else -> {
                errorMsg = ""
                true
            }
        }
    }

    private fun checkLength(s: String): Boolean {
        return s.length >= MIN_ADDRESS_LENGTH
    }

    override fun getInputFilters(): Array<InputFilter> {
        // Caps typing at 200 characters; the checks themselves set no upper bound.
        return arrayOf(InputFilter.LengthFilter(200))
    }

    companion object {
        private const val ADDRESS_REGEX = "[A-Za-z]+"
        private const val MIN_ADDRESS_LENGTH = 5
    }
}
