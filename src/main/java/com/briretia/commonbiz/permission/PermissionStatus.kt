/*
 * A closed set of permission outcomes, each a singleton that carries a status string. Each
 * readResolve returns its singleton, so a deserialized value is the same object, and identity
 * checks and when-branches still match.
 */
package com.briretia.commonbiz.permission

import java.io.Serializable

sealed class PermissionStatus(val status: String): Serializable {
    // 已授权（同意授权，拿到权限）
    object Authorized : PermissionStatus("authorized") {
        // keep the singleton instance after deserialization
        private fun readResolve(): Any = Authorized
    }
    // 拒绝授权，不再提示（未拿到权限）
    object NotAuthorized : PermissionStatus("notAuthorized") {
        private fun readResolve(): Any = NotAuthorized
    }
    // 未确定（拒绝授权，次次都询问，未拿到权限）
    object NotDetermined : PermissionStatus("notDetermined") {
        private fun readResolve(): Any = NotDetermined
    }
    // 系统不支持该权限
    object NotSupported : PermissionStatus("notSupported") {
        private fun readResolve(): Any = NotSupported
    }
    /**
     * Unlike its siblings it has no description, but its readResolve likewise returns the
     * singleton.
     */
    object Cancel : PermissionStatus("cancel") {
        private fun readResolve(): Any = Cancel
    }
}
