/*
 * Extends the description-overriding wrapper for delegates that also implement UserPermission,
 * forwarding allowPermission and deniedPermission to them.
 */
package com.briretia.commonbiz.permissionpopup

import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.UserPermission
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig

class DelegatingUserPermission(
    delegate: BasePermission,
    overrideText: String,
    glideConfig: GlideConfig? = delegate.glide,
    settingsConfig: SettingsConfig? = delegate.setting
) : DelegatingPermission(delegate, overrideText, glideConfig, settingsConfig), UserPermission {

    /**
     * The cast runs at construction, so a delegate that is not a UserPermission causes a
     * ClassCastException right there.
     */
    private val userDelegate = delegate as UserPermission

    override fun allowPermission() {
        userDelegate.allowPermission()
    }

    override fun deniedPermission() {
        userDelegate.deniedPermission()
    }
}
