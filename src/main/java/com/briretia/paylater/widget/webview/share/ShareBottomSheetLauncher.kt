/*
 * Opens a share bottom sheet on the activity's main thread. It does so only when the activity is
 * not finishing or destroyed, has reached STARTED, and passes the fragment manager check. Each
 * call builds a fresh result key. When a marketing context is given, a fragment result listener is
 * registered under that key before the dialog is shown. When the dialog posts a result, its
 * channel code and target type name are checked and parsed. They are then handed, with the
 * context's event params, to the marketing handler.
 */
package com.briretia.paylater.widget.webview.share

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.briretia.paylater.share.executor.ShareTargetType
import com.briretia.paylater.share.ui.ShareBottomSheetDialog
import events.MarketingEventHandler
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import marketing.ShareMarketingContext
import sharemodel.ShareConfig
import timber.log.Timber

class ShareBottomSheetLauncher(
    private val activity: FragmentActivity,
    private val onMarketingEvent: MarketingEventHandler
) {
    fun show(config: ShareConfig, marketingContext: ShareMarketingContext?) {
        // Running in the activity's lifecycle scope on Dispatchers.Main ties the work to the
        // activity, and fragment transactions stay on the UI thread.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            if (!canShowSheet()) {
                Timber.w("Share bottom sheet skipped: invalid lifecycle state for show")
                return@launch
            }
            // The prefix plus a random UUID gives every sheet its own key, so a listener only
            // answers to the sheet opened by the same call.
            val requestKey = createRequestKey()
            // Registering before the dialog is shown ensures a result posted under this key
            // already has a receiver.
            registerResultListener(requestKey, marketingContext)
            ShareBottomSheetDialog.Companion.show(
                activity.getSupportFragmentManager(),
                config,
                requestKey
            )
        }
    }

    private fun canShowSheet(): Boolean {
        // A finishing or destroyed activity cannot host a new dialog fragment.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false
        }
        // Requiring at least STARTED keeps the sheet from appearing while the activity is only
        // created or already stopped.
        if (!activity.lifecycle.currentState.isAtLeast(
                Lifecycle.State.STARTED
            )
        ) {
            return false
        }
        return !activity.getSupportFragmentManager().isStateSaved
    }

    private fun createRequestKey(): String {
        return CHANNEL_CLICK_REQUEST_KEY_PREFIX + UUID.randomUUID()
    }

    private fun registerResultListener(requestKey: String, marketingContext: ShareMarketingContext?) {
        // With no marketing context there is nothing to report, so no listener is set and channel
        // clicks go unrecorded.
        if (marketingContext == null) {
            return
        }

        activity.getSupportFragmentManager().clearFragmentResultListener(requestKey)
        activity.getSupportFragmentManager()
            .setFragmentResultListener(
                requestKey,
                activity
            ) { key: String, result: Bundle ->
                this.handleChannelResult(
                    requestKey,
                    marketingContext,
                    key,
                    result
                )
            }
    }

    private fun handleChannelResult(requestKey: String,
        marketingContext: ShareMarketingContext,
        resultKey: String,
        result: Bundle
    ) {
        activity.getSupportFragmentManager().clearFragmentResultListener(requestKey)

        val channelCode = result.getString(
            "RESULT_CHANNEL_CODE"
        )
        val targetTypeName = result.getString(
            "RESULT_TARGET_TYPE"
        )
        // Both values are required; a null or empty string drops the event after logging.
        if (channelCode.isNullOrEmpty() || targetTypeName.isNullOrEmpty()) {
            Timber.w(
                "Share marketing event skipped: missing channel click result"
            )
            return
        }

        // valueOf throws for a name that matches no enum constant; runCatching logs that error and
        // turns it into null.
        val targetType: ShareTargetType? = runCatching {
            ShareTargetType.valueOf(targetTypeName)
        }.onFailure { error ->
            Timber.d(
                error,
                "Share marketing event skipped: invalid target type=" + targetTypeName
            )
        }.getOrNull()

        // requireNotNull is inline, so the return in its message lambda leaves handleChannelResult
        // on null instead of throwing.
        requireNotNull(targetType) { return }

        onMarketingEvent.invoke(marketingContext.eventParams(), channelCode, targetType)
    }

    companion object {
        private const val CHANNEL_CLICK_REQUEST_KEY_PREFIX: String =
            "SHARE_CHANNEL_CLICK_REQUEST_KEY_"
    }
}
