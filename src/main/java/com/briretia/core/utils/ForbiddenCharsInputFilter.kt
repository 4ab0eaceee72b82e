package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops characters a name may not hold: symbols (math, currency, modifier and other symbols, which
 * covers most emoji), emoji halves (surrogates), control and private-use characters, and the
 * quote, backslash and angle brackets. Letters, digits, spaces and name punctuation such as the
 * apostrophe, dot and hyphen pass.
 */
class ForbiddenCharsInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end)
        if (typed.none(::isForbidden)) return null
        return typed.filterNot(::isForbidden)
    }

    private fun isForbidden(c: Char): Boolean =
        c in FORBIDDEN_CHARS || Character.getType(c).toByte() in FORBIDDEN_TYPES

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
