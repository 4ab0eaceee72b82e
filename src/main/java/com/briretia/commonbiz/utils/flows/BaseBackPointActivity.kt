/*
 * Starts the page described by the StartIntent in the "START_INTENT" extra and closes itself once
 * the user returns from that page. onCreate and onNewIntent hand the extra to launchIntent; the
 * resumedOnce flag, shared with onResume, lets the first resume pass and makes the next one finish
 * the activity. onNewIntent finishes as soon as its launch reports back. The back-point session is
 * released only when the activity is actually finishing.
 */
package com.briretia.commonbiz.utils.flows

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.paylater.deeplink.DeepLinkHandler

/**
 * Launches the [StartIntent] passed in its intent and finishes
 * once the user comes back to it.
 */
abstract class BaseBackPointActivity: AppCompatActivity() {
    /**
     * True once the first resume has happened; after that, a resume means the user came back and
     * the activity closes.
     */
    private var resumedOnce = false
    private val flutterPageRouter = FlutterNavigator()
    abstract fun getBackPointSession(): BackPointMKManager.Session

    /**
     * Must be set before onCreate reaches launchIntent, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deepLinkHandler: DeepLinkHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 and below follow the full sensor; newer versions lock the current orientation.
        requestedOrientation = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        // A recreated activity has already launched its page, so it only marks itself resumed; its
        // next resume then finishes it.
        if (savedInstanceState == null) {
            val startIntent = intent?.getParcelableExtra<StartIntent>("START_INTENT")
            if (startIntent == null) {
                finish()
            } else {
                // Passing false keeps the activity open, so onResume closes it later when the user
                // returns.
                launchIntent(this, startIntent, deepLinkHandler, flutterPageRouter) {
                    finishIfRequested(false)
                }
            }
        } else {
            resumedOnce = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips the release when the activity is only being destroyed for recreation, such as on a
        // configuration change.
        if (isFinishing) {
            BackPointMKManager.release(getBackPointSession())
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val startIntent = intent.getParcelableExtra<StartIntent>("START_INTENT")
        // Clears the flag so this launch counts as new.
        resumedOnce = false
        if (startIntent != null) {
            launchIntent(this, startIntent, deepLinkHandler, flutterPageRouter) {
                finishIfRequested(true)
            }
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (resumedOnce) {
            finish()
        }
        resumedOnce = true
    }

    private fun finishIfRequested(needFinish: Boolean) {
        if (needFinish) {
            finish()
        }
    }
}
