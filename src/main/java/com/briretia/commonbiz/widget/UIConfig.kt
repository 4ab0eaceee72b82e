package com.briretia.commonbiz.widget

import android.provider.Settings
import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils

/** How a permission prompt is shown: the app's explanation before the system dialog, or the settings prompt. */
enum class DisplayStyle { DIALOG, BOTTOM_SHEET, SPECIAL_PUP_UP }

/**
 * The texts of a permission prompt, its [logo] (a resource URI) and, for the settings prompt, the
 * settings screen it opens ([settingsAction]).
 */
data class UIConfig(
    val type: DisplayStyle,
    val title: String?,
    val desc: String?,
    val positiveButton: String?,
    val negativeButton: String?,
    val logo: String? = null,
    val settingsAction: String = Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
) {
    companion object {
        /** The settings prompt used when the caller gives none. */
        fun defaultConfig(): UIConfig = UIConfig(
            DisplayStyle.DIALOG,
            ResourceUtils.getString(R.string.permission_settings_title),
            ResourceUtils.getString(R.string.permission_settings_desc),
            ResourceUtils.getString(R.string.open_settings),
            ResourceUtils.getString(R.string.not_now),
        )
    }
}
