/*
 * Pairs an icon style with an icon string for one selection state.
 */
package rating

import style.IconStyle

data class RatingIconState(
    val style: IconStyle,
    val icon: String
)
