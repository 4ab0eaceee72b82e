/*
 * Wraps result registration so a caller can open the payment web page with a Bundle and get a
 * PaymentResult back, tagged with its id. The launcher is created once, when the helper is
 * constructed, and every launch call reuses it.
 */
package webview

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import result.PaymentResult

/**
 * Registers the payment web page launcher on an activity or a fragment and
 * hands every result to [callback] together with the given id.
 */
internal class ActivityResultHelper(
    id: String,
    lifecycleOwner: LifecycleOwner,
    private val callback: (String, PaymentResult) -> Unit
) {

    /**
     * Registration runs during construction, so with AndroidX the helper has to be built before
     * the activity or fragment is started. Any other owner type gets null, which makes launch
     * silently do nothing.
     */
    private var resultLauncher: ActivityResultLauncher<Bundle>? = when (lifecycleOwner) {
        is ComponentActivity -> lifecycleOwner.registerForActivityResult(
            WebViewResultContract()
        ) { result ->
            deliverFromActivity(id, result)
        }
        is Fragment -> lifecycleOwner.registerForActivityResult(
            WebViewResultContract()
        ) { result ->
            deliverFromFragment(id, result)
        }
        else -> null
    }

    private fun deliverFromActivity(
        id: String,
        result: PaymentResult
    ) {
        callback(id, result)
    }

    private fun deliverFromFragment(
        id: String,
        result: PaymentResult
    ) {
        callback(id, result)
    }

    fun launch(bundle: Bundle) {
        resultLauncher?.launch(bundle)
    }
}
