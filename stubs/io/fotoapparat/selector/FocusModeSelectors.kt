/* Stand-in for Fotoapparat's focus selectors (see io.fotoapparat.Fotoapparat). */
@file:JvmName("FocusModeSelectorsKt")
package io.fotoapparat.selector

import io.fotoapparat.parameter.FocusMode

fun fixed(): FocusModeSelector = { firstOrNull { it == FocusMode.Fixed } }
fun infinity(): FocusModeSelector = { firstOrNull { it == FocusMode.Infinity } }
fun autoFocus(): FocusModeSelector = { firstOrNull { it == FocusMode.Auto } }
fun continuousFocusPicture(): FocusModeSelector = { firstOrNull { it == FocusMode.ContinuousFocusPicture } }
