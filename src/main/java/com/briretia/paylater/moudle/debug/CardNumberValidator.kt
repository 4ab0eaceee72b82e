/*
 * Checks that a card number is present and has at least 16 characters once spaces are removed;
 * "1234 5678" leaves 8 and fails.
 */
package com.briretia.paylater.moudle.debug

import validation.ValidationResult
import validation.Validator

class CardNumberValidator : Validator {
    override fun validate(value: String?): ValidationResult {
        if (value.isNullOrBlank()) return ValidationResult.Invalid("Card number is required")
        val digits = value.replace(" ", "")
        return when {
            digits.length < 16 -> ValidationResult.Invalid("Card number must be 16 digits")
            else -> ValidationResult.Valid
        }
    }
}
