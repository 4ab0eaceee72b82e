package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Deletes leading whitespace: spaces typed or pasted where the text before them is empty or
 * blank are dropped, so the value never starts with a space. Spaces after the first visible
 * character are kept.
 */
class SpaceDeleteInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end)
        if (typed.isEmpty() || !dest.subSequence(0, dstart).isBlank()) return null
        val trimmed = typed.trimStart()
        return if (trimmed.length == typed.length) null else trimmed
    }
}
