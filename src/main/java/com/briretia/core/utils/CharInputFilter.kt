package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps only the typed characters that [isAllowed] lets through; typed text that passes whole is
 * kept as it is.
 */
abstract class CharInputFilter : InputFilter {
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

    protected abstract fun isAllowed(c: Char): Boolean
}
