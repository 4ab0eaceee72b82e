/*
 * Describes the camera permission for the shared permission flow. It asks only for the CAMERA
 * manifest permission, is labelled "camera", has an empty description and shows a transparent
 * icon. The settings config defaults to the camera default, and the Glide config is optional.
 */
package com.briretia.commonbiz.permission.list

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.config.DefaultConfigs
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig
import com.briretia.core.utils.dp

class Camera(
    glideConfig: GlideConfig? = null,
    settingsConfig: SettingsConfig? = DefaultConfigs.cameraSettingsConfig()
) : BasePermission(glideConfig, settingsConfig) {

    override val permission: Array<String>
        get() = arrayOf(Manifest.permission.CAMERA)

    override val permTipIcon: Drawable
        get() = ColorDrawable(Color.TRANSPARENT).apply {
            // The drawable draws nothing; its 13 by 15 dp bounds only reserve space wherever the
            // icon is laid out.
            setBounds(0, 0, 13.dp, 15.dp)
        }

    override val permLabel: String
        get() = "camera"

    override val permDesc: String
        get() = ""
}
