/*
 * Wraps an existing BasePermission so it can be shown with different explanatory text. Label,
 * title, icon, permission strings, the system flag, authorization checks and both request paths
 * are all forwarded to the delegate. Only the description is replaced by overrideText. The Glide
 * and settings configs default to the delegate's own values, and the class is open so subclasses
 * can add interfaces, as DelegatingUserPermission does.
 */
package com.briretia.commonbiz.permissionpopup

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.fragment.app.FragmentActivity

import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.config.GlideConfig
import com.briretia.commonbiz.permission.config.SettingsConfig

open class DelegatingPermission(
    protected val delegate: BasePermission,
    private val overrideText: String,
    glideConfig: GlideConfig? = delegate.glide,
    settingsConfig: SettingsConfig? = delegate.setting

) : BasePermission(glideConfig, settingsConfig) {
    override val permLabel: String
        get() = delegate.permLabel

    override val permTitle: String?
        get() = delegate.permTitle

    override val permTipIcon: Drawable?
        get() = delegate.permTipIcon

    /**
     * The description is the one member not forwarded to the delegate.
     */
    override val permDesc: String
        get() = overrideText

    override val permission: Array<String>
        get() = delegate.permission

    override val isSystemPermission: Boolean
        get() = delegate.isSystemPermission

    override fun isAuthorized(context: Context): Boolean {
        return delegate.isAuthorized(context)
    }

    override fun isDeniedForEver(context: FragmentActivity): Boolean {
        return delegate.isDeniedForEver(context)
    }

    override fun requestPermission(context: FragmentActivity, callBack: (BasePermission) -> Unit) {
        // The delegate performs the request, so any callback it invokes receives whatever the
        // delegate passes. Notification, for example, passes itself rather than this wrapper.
        delegate.requestPermission(context, callBack)
    }

    override fun requestPermission(
        context: FragmentActivity,
        result: Pair<String, String>?
    ) {
        delegate.requestPermission(context, result)
    }
}
