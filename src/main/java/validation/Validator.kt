package validation

/**
 * Checks the text of one input field; a null value is an empty field.
 */
interface Validator {
    fun validate(value: String?): ValidationResult
}
