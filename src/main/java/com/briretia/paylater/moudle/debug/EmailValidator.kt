/*
 * Requires a non-blank value containing an @ anywhere; "a@" passes and "abc" fails, since no
 * further format check is made.
 */
package com.briretia.paylater.moudle.debug

import validation.ValidationResult
import validation.Validator

class EmailValidator : Validator {
    override fun validate(value: String?): ValidationResult = when {
        value.isNullOrBlank() -> ValidationResult.Invalid("Email is required")
        !value.contains("@") -> ValidationResult.Invalid("Invalid email format")
        else -> ValidationResult.Valid
    }
}
