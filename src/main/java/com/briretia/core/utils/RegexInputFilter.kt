package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets through only the typed characters that match [regex], a character class such as
 * "[a-zA-Z. -]+": typed or pasted text that matches as a whole is kept as it is, otherwise the
 * characters that do not match are dropped ("Ann3e" becomes "Anne").
 */
class RegexInputFilter(regex: String) : InputFilter {
    private val pattern = Regex(regex)

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end)
        if (typed.isEmpty() || pattern.matches(typed)) return null
        return typed.filter { pattern.matches(it.toString()) }
    }
}
