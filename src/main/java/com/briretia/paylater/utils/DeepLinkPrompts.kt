/*
 * What the user sees for an app link of a type this version of the app cannot open: a popup
 * that says so, shown on the screen the link was followed from.
 */
package com.briretia.paylater.utils

import android.app.Activity
import androidx.fragment.app.Fragment
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.R

/** Shows the unknown-link prompt on [activity]; nothing when there is no screen to show it on. */
fun handleUnknownDeepLink(activity: Activity?) {
    activity ?: return
    activity.showCommonPopup(
        activity.getString(R.string.deep_link_unsupported_title),
        activity.getString(R.string.deep_link_unsupported),
    )
}

/** The unknown-link prompt on this fragment's screen. */
fun Fragment.showCommonDeepLinkErrorPrompt() = handleUnknownDeepLink(activity)
