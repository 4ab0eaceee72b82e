package com.briretia.core.utils

/** dp to whole screen pixels, in the forms the screens use: `16.dp`, `16.dp()`, `dp(16)`. */
val Int.dp: Int
    get() = DimensionUtils.dp2px(this)

fun Int.dp(): Int = DimensionUtils.dp2px(this)

@JvmName("dpValue")
fun dp(value: Int): Int = DimensionUtils.dp2px(value)

/** A fractional dp (a hairline's `dp(0.5)`) to whole pixels, rounded. */
@JvmName("dpFractionValue")
fun dp(value: Double): Int = (DimensionUtils.dp2pxF(value.toFloat()) + 0.5f).toInt()

fun Int.dpToPx(): Int = DimensionUtils.dp2px(this)

@JvmName("dpToPxValue")
fun dpToPx(dp: Int): Int = DimensionUtils.dp2px(dp)
