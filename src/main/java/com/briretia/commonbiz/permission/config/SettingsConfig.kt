package com.briretia.commonbiz.permission.config

import java.io.Serializable

/** The prompt that sends the user to the system settings: title, lines, and its two buttons. */
data class SettingsConfig(
    val title: String,
    val contents: List<String>,
    val positiveText: String,
    val negativeText: String,
) : Serializable {
    companion object {
        fun create(title: String, contents: List<String>, positiveText: String, negativeText: String) =
            SettingsConfig(title, contents, positiveText, negativeText)
    }
}

/** The picture a permission prompt shows, by URL. */
data class GlideConfig(val url: String? = null) : Serializable

/** The settings prompts the app's permissions use unless their caller gives one. */
object DefaultConfigs {
    fun cameraSettingsConfig(): SettingsConfig = SettingsConfig.create(
        com.briretia.core.utils.StringUtils.getString(com.briretia.commonbiz.R.string.request_camera),
        listOf(com.briretia.core.utils.StringUtils.getString(com.briretia.commonbiz.R.string.camera_open_seting)),
        com.briretia.core.utils.StringUtils.getString(com.briretia.commonbiz.R.string.open_settings),
        com.briretia.core.utils.StringUtils.getString(com.briretia.commonbiz.R.string.not_now),
    )
}
