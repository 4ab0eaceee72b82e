/*
 * Requires a non-blank value of at least three characters; "12" fails the length check, while
 * "123" and longer values pass.
 */
package com.briretia.paylater.moudle.debug

import validation.ValidationResult
import validation.Validator

class CvvValidator : Validator {
    override fun validate(value: String?): ValidationResult = when {
        value.isNullOrBlank() -> ValidationResult.Invalid("CVV is required")
        value.length < 3 -> ValidationResult.Invalid("CVV must be at least 3 digits")
        else -> ValidationResult.Valid
    }
}
