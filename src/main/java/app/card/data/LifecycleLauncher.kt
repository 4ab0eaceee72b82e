/*
 * Starts a suspend block in the top activity's lifecycleScope when that activity is a
 * ComponentActivity, and otherwise in GlobalScope, so callers need no scope of their own.
 */
package app.card.data

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ActivityUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LifecycleLauncher {
    @JvmStatic
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        val activity = ActivityUtils.getTopActivity()
        if (activity is ComponentActivity) {
            activity.lifecycleScope.launch(block = block)
        } else {
            // This branch also covers a null top activity, and the coroutine started here is not
            // cancelled when any screen is destroyed.
            GlobalScope.launch(block = block)
        }
    }
}
