/*
 * Opens TrackOrderActivity with the extra "specific_view_state" set to 2. It reports under the key
 * "status" whether the activity finished with RESULT_OK.
 */
package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.briretia.paylater.moudle.order.ui.TrackOrderActivity

class TrackOrderResultContract : ActivityResultContract<String, Map<String, Boolean>>() {
    /**
     * The input string is not put on the intent.
     */
    override fun createIntent(context: Context, input: String): Intent {
        return Intent(context, TrackOrderActivity::class.java).apply {
            putExtra("specific_view_state", 2)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // The result intent is ignored, and any code other than RESULT_OK, including a cancel,
        // gives false.
        return mapOf("status" to (resultCode == Activity.RESULT_OK))
    }
}
