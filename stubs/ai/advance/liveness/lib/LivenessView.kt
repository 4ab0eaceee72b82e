/*
 * Stands in for the SDK's detection view (camera preview plus the blink / mouth / head-turn
 * prompts). There is no camera here: what stands in front of it is [faceInFront]. With a face the
 * detection passes with a liveness id, the best frame (a small solid-colour face image) and the
 * image sequence of the actions; without one it fails with "FACE_MISSING". A detection needs the
 * SDK initialised and a checked licence ("NO_LICENSE" otherwise).
 */
package ai.advance.liveness.lib

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream
import java.util.UUID

/** The outcome of one detection. */
class LivenessResult(
    val livenessId: String,
    val livenessBitmap: Bitmap,
    /** One entry per action: "action" and the frame as Base64 JPEG under "image". */
    val imageSequence: List<Map<Any, Any>>,
)

interface LivenessDetectionCallback {
    fun onDetectionSuccess(result: LivenessResult)

    fun onDetectionFailed(errorCode: String, errorMessage: String)
}

class LivenessView(context: Context) : FrameLayout(context) {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: LivenessDetectionCallback? = null

    fun startDetection(callback: LivenessDetectionCallback) {
        this.callback = callback
        handler.post { detect() }
    }

    fun release() {
        callback = null
        handler.removeCallbacksAndMessages(null)
    }

    private fun detect() {
        val callback = callback ?: return
        when {
            !GuardianLivenessDetectionSDK.isInitialized || GuardianLivenessDetectionSDK.checkedLicense() == null ->
                callback.onDetectionFailed("NO_LICENSE", "The liveness licence is not set")
            !faceInFront -> callback.onDetectionFailed("FACE_MISSING", "No face was detected")
            else -> {
                val face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(224, 172, 105)) }
                val jpeg = ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                val image = Base64.encodeToString(jpeg, Base64.NO_WRAP)
                val sequence = ACTIONS.map { mapOf<Any, Any>("action" to it, "image" to image) }
                callback.onDetectionSuccess(LivenessResult(UUID.randomUUID().toString(), face, sequence))
            }
        }
    }

    companion object {
        private val ACTIONS = listOf("BLINK", "OPEN_MOUTH", "POS_YAW")

        /** Whether a live face is in front of the camera. */
        @JvmStatic
        var faceInFront: Boolean = true
    }
}
