/*
 * Sets the status bar icon contrast, optional drawing behind the status bar, and the bar color on
 * an activity's window.
 */
package webview

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat

fun Activity.setStatusBarAppearance(
    isDark: Boolean,
    isFullScreen: Boolean = true,
    statusBarColor: Int = android.R.color.transparent
) {
    // isDark leaves the default light icons; otherwise dark icons are requested.
    var flags = if (isDark) {
        0
    } else {
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR      //api >= 23
    }

    if (isFullScreen) {
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    // This assignment replaces any system UI flags set before.
    window.decorView?.systemUiVisibility = flags
    // statusBarColor is a color resource id, resolved here.
    window.statusBarColor = ContextCompat.getColor(this, statusBarColor)
}
