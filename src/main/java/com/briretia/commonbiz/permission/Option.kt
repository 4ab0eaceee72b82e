/*
 * Option is Serializable so that FlowController can store it in its saved-state bundle.
 */
package com.briretia.commonbiz.permission

import java.io.Serializable

data class Option(
    /**
     * 需要请求的权限
     */
    val permission: BasePermission,
    /**
     * 如果拿不到权限，是否需要跳转指导
     */
    val needGuild: Boolean = true,

    val forceAuthed: Boolean = false,
) : Serializable
