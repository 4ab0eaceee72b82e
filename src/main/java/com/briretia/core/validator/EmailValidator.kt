/*
 * Checks an e-mail field the same way on each keystroke and on focus loss, sets one error message
 * per check, and asks for the e-mail keyboard.
 */
package com.briretia.core.validator

import android.text.InputType
import android.util.Patterns
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.R

/** An e-mail field: required, and an address of the usual form (name@host.domain). */
class EmailValidator : BaseValidator() {
    override fun loseFocusValid(s: String?): Boolean = isValid(s)

    override fun textChangedValid(s: String?): Boolean = isValid(s)

    private fun isValid(s: String?): Boolean {
        errorMsg = when {
            s.isNullOrBlank() -> ResourceUtils.getString(R.string.kyc_personal_info_common_field_empty_error)
            !Patterns.EMAIL_ADDRESS.matcher(s).matches() -> ResourceUtils.getString(R.string.kyc_personal_info_format_is_invalid_error)
            else -> ""
        }
        // An empty errorMsg marks success, so the result follows the message chosen above.
        return errorMsg.isNullOrEmpty()
    }

    override fun getInputType(): Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
}
