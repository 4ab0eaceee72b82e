/*
 * Describes the location permission for the shared permission flow: coarse location (the
 * default of LocationPermissionExtra), labelled "location", with the general settings prompt for
 * a user who turned it down for good.
 */
package com.briretia.commonbiz.permission.list

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig
import com.briretia.commonbiz.widget.LocationPermissionExtra
import com.briretia.core.utils.StringUtils

class Location(
    glideConfig: GlideConfig? = null,
    settingsConfig: SettingsConfig? = SettingsConfig.create(
        StringUtils.getString(R.string.permission_settings_title),
        listOf(StringUtils.getString(R.string.permission_settings_desc)),
        StringUtils.getString(R.string.open_settings),
        StringUtils.getString(R.string.not_now),
    )
) : BasePermission(glideConfig, settingsConfig) {

    override val permission: Array<String>
        get() = LocationPermissionExtra().filterPermissionsByLocationType()

    override val permTipIcon: Drawable
        get() = ColorDrawable(Color.TRANSPARENT)

    override val permLabel: String
        get() = "location"

    override val permDesc: String
        get() = ""
}
