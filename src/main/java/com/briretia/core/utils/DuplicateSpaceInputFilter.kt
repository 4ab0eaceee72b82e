package com.briretia.core.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps words separated by single spaces: a space typed next to another space, whether in the
 * typed text itself or just before or after the insertion point, is dropped.
 */
class DuplicateSpaceInputFilter : InputFilter {
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val typed = source.subSequence(start, end)
        if (!typed.contains(' ')) return null
        val out = StringBuilder(typed.length)
        var previous = if (dstart > 0) dest[dstart - 1] else null
        for (c in typed) {
            if (c == ' ' && previous == ' ') continue
            out.append(c)
            previous = c
        }
        // A space that would land right before an existing space is dropped as well.
        if (out.endsWith(" ") && dend < dest.length && dest[dend] == ' ') {
            out.setLength(out.length - 1)
        }
        return if (out.length == typed.length) null else out
    }
}
