/*
 * Accepts any cardholder name that is not null, empty or whitespace-only; the content is not
 * otherwise checked.
 */
package com.briretia.paylater.moudle.debug

import validation.ValidationResult
import validation.Validator

class CardNameValidator : Validator {
    override fun validate(value: String?): ValidationResult = when {
        value.isNullOrBlank() -> ValidationResult.Invalid("Cardholder name is required")
        else -> ValidationResult.Valid
    }
}
