/*
 * Several permissions asked for in one system request: the manifest permissions of all of
 * [permissions], their labels and descriptions joined, and the settings prompt of the first one
 * that has one.
 */
package com.briretia.commonbiz.permission.list

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import com.briretia.commonbiz.permission.BasePermission

class GroupPermission(
    val permissions: List<BasePermission>,
) : BasePermission(null, permissions.firstNotNullOfOrNull { it.setting }) {

    override val permission: Array<String>
        get() = permissions.flatMap { it.permission.asList() }.distinct().toTypedArray()

    override val permTipIcon: Drawable
        get() = permissions.firstOrNull()?.permTipIcon ?: ColorDrawable(Color.TRANSPARENT)

    override val permLabel: String
        get() = permissions.joinToString(",") { it.permLabel }

    override val permDesc: String
        get() = permissions.map { it.permDesc }.filter { it.isNotBlank() }.joinToString("\n")
}
