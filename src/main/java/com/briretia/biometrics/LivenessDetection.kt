package com.briretia.biometrics

import ai.advance.liveness.lib.LivenessDetectionCallback
import ai.advance.liveness.lib.LivenessResult
import ai.advance.liveness.lib.LivenessView
import android.app.Activity
import android.view.ViewGroup
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup

/**
 * One liveness page's detection: the SDK's view placed in the page's container, and the last
 * result (its liveness id and image sequence) kept for the upload and its retries. A failed
 * detection or upload is shown as a popup whose button retries.
 */
class LivenessDetection(private val activity: Activity) {
    var livenessId: String? = null
        private set
    var imageSequence: List<Map<Any, Any>>? = null
        private set
    private var view: LivenessView? = null

    /** Starts a detection in [container]; [onResult] gets the liveness id and image sequence. */
    fun start(container: ViewGroup, onResult: (String, List<Map<Any, Any>>) -> Unit, onFailed: (String) -> Unit) {
        view?.release()
        container.removeAllViews()
        val detector = LivenessView(activity).also { view = it }
        container.addView(detector)
        detector.startDetection(object : LivenessDetectionCallback {
            override fun onDetectionSuccess(result: LivenessResult) {
                livenessId = result.livenessId
                imageSequence = result.imageSequence
                onResult(result.livenessId, result.imageSequence)
            }

            override fun onDetectionFailed(errorCode: String, errorMessage: String) = onFailed(errorMessage)
        })
    }

    fun release() {
        view?.release()
        view = null
    }

    fun showFailure(title: String?, hint: String?, onRetry: () -> Unit) {
        CommonPopup.Builder(activity)
            .setTitle(title)
            .setContent(hint)
            .setConfirmText(ResourceUtils.getString(R.string.retry))
            .setCancelable(false)
            .setOnConfirmListener(onRetry)
            .show(activity)
    }
}
