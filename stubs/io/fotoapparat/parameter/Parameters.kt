/* Stand-in for Fotoapparat's camera parameters (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

enum class ScaleType { CenterCrop, CenterInside }

sealed class Flash {
    object Off : Flash()
    object On : Flash()
    object Auto : Flash()
    object AutoRedEye : Flash()
    object Torch : Flash()
}

/**
 * Only four modes here, unlike Fotoapparat, which also has Macro, ContinuousFocusVideo and Edof.
 */
sealed class FocusMode {
    object Fixed : FocusMode()
    object Infinity : FocusMode()
    object Auto : FocusMode()
    object ContinuousFocusPicture : FocusMode()
}

data class FpsRange(val min: Int, val max: Int)

sealed class LensPosition {
    object Back : LensPosition()
    object Front : LensPosition()
}
