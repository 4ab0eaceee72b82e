package com.briretia.commonbiz.permission

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig
import java.io.Serializable

/**
 * A permission the app asks for: the manifest [permission]s it needs, how it is shown (icon,
 * label, text) and the settings prompt ([setting]) for a user who turned it down for good.
 */
abstract class BasePermission(
    val glideConfig: GlideConfig? = null,
    var setting: SettingsConfig? = null,
) : Serializable {
    abstract val permission: Array<String>
    abstract val permTipIcon: Drawable
    abstract val permLabel: String
    abstract val permDesc: String

    /** True when every manifest permission is granted. */
    fun isAuthorized(context: Context): Boolean =
        permission.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
