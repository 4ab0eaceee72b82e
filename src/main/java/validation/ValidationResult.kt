package validation

/**
 * Outcome of a Validator: either valid, or invalid with the message to show under the input.
 */
sealed class ValidationResult {
    object Valid : ValidationResult()

    data class Invalid(val message: String) : ValidationResult()
}
