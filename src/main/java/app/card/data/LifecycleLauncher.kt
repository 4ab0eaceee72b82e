package app.card.data

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.a_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LifecycleLauncher {
    @JvmStatic
    fun launch(block: suspend CoroutineScope.() -> Unit) {
        val activity = a_2.g()
        // A ComponentActivity cancels the block on destroy; anything else, including null, runs in
        // GlobalScope.
        if (activity is ComponentActivity) {
            activity.lifecycleScope.launch(block = block)
        } else {
            GlobalScope.launch(block = block)
        }
    }
}
