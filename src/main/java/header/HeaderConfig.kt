package header

import android.graphics.drawable.Drawable

/** The scan screen's header: title, subtitle and icon (null: the app's scan icon). */
data class HeaderConfig(
    val title: String? = null,
    val subtitle: String? = null,
    val icon: Drawable? = null,
)
