package com.briretia.paylater.weboffline

abstract class WebOfflineVersion {
    companion object {
        /**
         * An empty newVersion returns false before oldVersion is checked. Every "v" is removed,
         * and a part that is not an integer throws NumberFormatException. Only the shared leading
         * parts are compared, so "1.2.1" against "1.2" is false. "v1.10.0" against "1.9.5" is true
         * because 10 > 9.
         */
        fun isNewerVersion(newVersion: String, oldVersion: String): Boolean {
            // Parse the version strings into their respective components
            if (newVersion.isEmpty()) {
                return false
            }
            if (oldVersion.isEmpty()) {
                return true;
            }
            val v1Parts = newVersion.replace("v", "").split(".")
            val v2Parts = oldVersion.replace("v", "").split(".")

            // Compare each part of the version strings
            val count = v1Parts.size.coerceAtMost(v2Parts.size)
            for (i in 0 until count) {
                val v1Part = v1Parts[i].toInt()
                val v2Part = v2Parts[i].toInt()

                if (v1Part > v2Part) {
                    return true
                } else if (v1Part < v2Part) {
                    return false
                }
            }

            // At this point, all corresponding parts are equal
            return false
        }
    }
}
