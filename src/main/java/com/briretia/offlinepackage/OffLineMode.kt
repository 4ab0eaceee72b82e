package com.briretia.offlinepackage

/**
 * One kind of offline package. [key] names it in the remote answer, in the on-disk folder and in
 * the app's caches; [assetsPath] is the assets folder that may ship a built-in zip of it (the zip
 * is named after its version, e.g. "WebResource/1.2.0.zip").
 */
class OffLineMode(val key: String, val assetsPath: String) {
    override fun toString(): String = "OffLineMode($key)"
}
