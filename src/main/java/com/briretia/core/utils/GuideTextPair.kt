package com.briretia.core.utils

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

/** One guide page's texts: the title line and the larger subtitle below it. */
data class GuideTextPair(val title: TextStyle, val subtitle: TextStyle)

/** A text as the guide shows it: its string, colour, size in sp and font weight name (a key of the localized fonts). */
data class TextStyle(
    @StringRes val text: Int,
    @ColorRes val color: Int,
    val textSize: Float,
    val fontWeight: String? = null,
)
