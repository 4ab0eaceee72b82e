package com.briretia.core.utils

/**
 * Drops characters a name may not hold: symbols (math, currency, modifier and other symbols, which
 * covers most emoji), emoji halves (surrogates), control and private-use characters, and the
 * quote, backslash and angle brackets. Letters, digits, spaces and name punctuation such as the
 * apostrophe, dot and hyphen pass.
 */
class ForbiddenCharsInputFilter : CharInputFilter() {
    override fun isAllowed(c: Char): Boolean =
        c !in FORBIDDEN_CHARS && Character.getType(c).toByte() !in FORBIDDEN_TYPES

    private companion object {
        const val FORBIDDEN_CHARS = "\"\\<>"
        val FORBIDDEN_TYPES = setOf(
            Character.MATH_SYMBOL,
            Character.CURRENCY_SYMBOL,
            Character.MODIFIER_SYMBOL,
            Character.OTHER_SYMBOL,
            Character.SURROGATE,
            Character.CONTROL,
            Character.PRIVATE_USE
        )
    }
}
