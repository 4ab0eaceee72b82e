package com.briretia.paylater.share.ui

/**
 * The width of one channel in a share row: five channels fill [availableWidth] between the rows'
 * edge gaps ([normalSpacing]) and the gaps between channels ([smallSpacing]).
 */
internal object SpacingCalculator {
    private const val VISIBLE_CHANNELS = 5

    fun calculate(availableWidth: Int, normalSpacing: Int, smallSpacing: Int): Int =
        (availableWidth - 2 * normalSpacing - (VISIBLE_CHANNELS - 1) * smallSpacing) / VISIBLE_CHANNELS
}
