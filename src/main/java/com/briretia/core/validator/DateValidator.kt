/*
 * Checks a date the same way on each keystroke and on focus loss. Empty text fails with the
 * empty-field message. Text that is not exactly a real dd/MM/yyyy date fails with the format
 * message.
 */
package com.briretia.core.validator

import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** A date field (dd/MM/yyyy, as the date picker writes it): required, and a real date. */
class DateValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean = isValid(s)

    override fun textChangedValid(s: String?): Boolean = isValid(s)

    private fun isValid(s: String?): Boolean {
        if (s.isNullOrBlank()) {
            errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
            return false
        }
        val format = SimpleDateFormat(PATTERN, Locale.US).apply { isLenient = false }
        val parsed = try {
            format.parse(s)
        } catch (e: ParseException) {
            null
        }
        // The round trip rejects text that a non-lenient parse still accepts, such as "1/2/2024"
        // (it formats back as "01/02/2024") or a date with characters after it.
        if (parsed == null || format.format(parsed) != s) {
            errorMsg = ResourceUtils.getString(R.string.kyc_personal_info_format_is_invalid_error)
            return false
        }
        errorMsg = ""
        return true
    }

    companion object {
        const val PATTERN = "dd/MM/yyyy"
    }
}
