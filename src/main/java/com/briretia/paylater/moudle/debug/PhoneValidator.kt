/*
 * Requires a non-blank phone number of at least eight characters; "1234567" is rejected as invalid
 * and "12345678" is accepted.
 */
package com.briretia.paylater.moudle.debug

import validation.ValidationResult
import validation.Validator

class PhoneValidator : Validator {
    override fun validate(value: String?): ValidationResult = when {
        value.isNullOrBlank() -> ValidationResult.Invalid("Phone number is required")
        value.length < 8 -> ValidationResult.Invalid("Invalid phone number")
        else -> ValidationResult.Valid
    }
}
