/*
 * Immutable description of one rating icon, with its value, label, per-state looks and optional
 * accessibility data.
 */
package rating

import accessibility.AccessibilityData

data class RatingIcon(
    val value: Int,
    val description: String,
    val selectedState: RatingIconState,
    val unselectedState: RatingIconState,
    val accessibilityData: AccessibilityData?
)
