package com.briretia.core.utils

/**
 * Drops special characters from the typed text: only letters, digits and spaces are let through,
 * so punctuation, symbols and emoji never reach the field.
 */
class SpecialCharInputFilter : CharInputFilter() {
    override fun isAllowed(c: Char): Boolean = c.isLetterOrDigit() || c == ' '
}
