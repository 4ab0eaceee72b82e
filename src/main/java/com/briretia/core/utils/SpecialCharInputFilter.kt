package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Drops special characters from the typed text: only letters, digits and spaces are let through,
 * so punctuation, symbols and emoji never reach the field.
 */
class SpecialCharInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end)
        if (typed.all(::isAllowed)) return null
        return typed.filter(::isAllowed)
    }

    private fun isAllowed(c: Char): Boolean = c.isLetterOrDigit() || c == ' '
}
