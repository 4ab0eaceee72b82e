/* Stand-in for Fotoapparat's flash selectors (see io.fotoapparat.Fotoapparat). */
@file:JvmName("FlashSelectorsKt")
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash

fun off(): FlashSelector = { firstOrNull { it == Flash.Off } }
fun on(): FlashSelector = { firstOrNull { it == Flash.On } }
fun autoFlash(): FlashSelector = { firstOrNull { it == Flash.Auto } }
fun autoRedEye(): FlashSelector = { firstOrNull { it == Flash.AutoRedEye } }
fun torch(): FlashSelector = { firstOrNull { it == Flash.Torch } }
