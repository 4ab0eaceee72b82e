/*
 * Permission extra flagging Flutter gallery plugin support, true by default.
 */
package com.briretia.commonbiz.widget

data class StoragePermissionExtra(
    val supportFlutterGalleryPlugin: Boolean = true
) : PermissionExtra
