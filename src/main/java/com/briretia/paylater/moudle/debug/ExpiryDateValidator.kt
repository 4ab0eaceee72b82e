/*
 * Requires a non-blank value shaped exactly as two digits, a slash and two digits, so "12/30"
 * passes and "1/30" fails.
 */
package com.briretia.paylater.moudle.debug

import kotlin.text.Regex
import validation.ValidationResult
import validation.Validator

class ExpiryDateValidator : Validator {
    override fun validate(value: String?): ValidationResult = when {
        value.isNullOrBlank() -> ValidationResult.Invalid("Expiry date is required")
        !value.matches(Regex("^\\d{2}/\\d{2}$")) -> ValidationResult.Invalid("Format must be MM/YY")
        else -> ValidationResult.Valid
    }
}
