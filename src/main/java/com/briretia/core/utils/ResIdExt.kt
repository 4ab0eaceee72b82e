package com.briretia.core.utils

import com.blankj.utilcode.util.Utils

/** The drawable of this name (as the app config names placeholders); 0 when there is none. */
fun String?.toResId(): Int {
    if (this.isNullOrEmpty()) return 0
    val app = Utils.getApp()
    return app.resources.getIdentifier(this, "drawable", app.packageName)
}
