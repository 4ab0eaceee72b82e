/*
 * Describes the installed-apps permission for the shared permission flow: package visibility
 * (QUERY_ALL_PACKAGES, granted at install when the manifest asks for it), labelled "appList".
 */
package com.briretia.commonbiz.permission.list

import android.Manifest
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig

class AppList(
    glideConfig: GlideConfig? = null,
    settingsConfig: SettingsConfig? = null
) : BasePermission(glideConfig, settingsConfig) {

    override val permission: Array<String>
        get() = arrayOf(Manifest.permission.QUERY_ALL_PACKAGES)

    override val permTipIcon: Drawable
        get() = ColorDrawable(Color.TRANSPARENT)

    override val permLabel: String
        get() = "appList"

    override val permDesc: String
        get() = ""
}
