package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OffLineMode

/**
 * Only "h5" and "contract" are recognised; anything else, and null, yields null.
 */
fun toOfflineMode(type: String?): OffLineMode? =
    when (type) {
        "h5" -> ModeConfig.Web
        "contract" -> ModeConfig.Contract
        else -> null
    }

/**
 * "h5" becomes the key "web".
 */
fun toModeKey(row: String?) =
    when (row) {
        "h5" -> "web"
        "contract" -> "contract"
        else -> null
    }
