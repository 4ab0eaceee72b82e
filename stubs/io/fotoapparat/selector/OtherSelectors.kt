/* Stand-in for Fotoapparat's lens, fps and sensor selectors (see io.fotoapparat.Fotoapparat). */
@file:JvmName("PreviewFpsRangeSelectorsKt")
package io.fotoapparat.selector

import io.fotoapparat.parameter.LensPosition

fun highestFps(): FpsRangeSelector = { maxByOrNull { it.max } }
fun back(): LensPositionSelector = { firstOrNull { it == LensPosition.Back } }
fun front(): LensPositionSelector = { firstOrNull { it == LensPosition.Front } }
fun highestSensorSensitivity(): SensorSensitivitySelector = { maxOrNull() }
