/*
 * Holds nullable, mutable built-in, local and remote version strings for one resource.
 */
package com.briretia.paylater.weboffline

import androidx.annotation.Keep

@Keep
data class OfflineResourceVersion(
    var buildIn: String? = null,
    var local: String? = null,
    var remote: String? = null
)
