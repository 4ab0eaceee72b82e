/*
 * The prompt shown when a page opens one of the app's links that this version cannot handle.
 */
package com.briretia.paylater.utils

import com.blankj.utilcode.util.ActivityUtils
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.R

/** Tells the user, on the screen in front, that the link needs a newer app. */
fun showCommonDeepLinkErrorPrompt() {
    val activity = ActivityUtils.getTopActivity() ?: return
    activity.showCommonPopup(
        activity.getString(R.string.deep_link_error_title),
        activity.getString(R.string.deep_link_error_message),
    )
}
