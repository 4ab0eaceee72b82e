/*
 * Stand-in for the IQA (image quality) ID-card scanner SDK behind OcrCameraService, a device and a
 * vendor engine that are not to be had here. No licence is accepted (the vendor's licences are not
 * to be had): each is answered "LICENSE_EXPIRE", as the SDK answers one it cannot use, and the camera
 * does not start without an accepted one. The camera is a device: a
 * host or test hands the open camera a preview frame with [OcrCameraService.Device.deliver]. In
 * scan mode a frame is captured once its quality check passes (bright enough, not over-exposed,
 * sharp: computed from the frame's pixels); in manual mode (the shutter) the frame is taken as it
 * is. The captured image is the frame itself, saved as a JPEG and handed to the callback.
 */
package com.briretia.paylater.moudle.kyc.ocr

import android.app.Activity
import android.graphics.Bitmap
import android.view.ViewGroup
import java.io.File

/** The IQA scanner the OCR camera drives. */
class OcrCameraService {
    /** The licence in use, once one was accepted (none here). */
    private var licence: String? = null

    private var activity: Activity? = null
    private var preview: ViewGroup? = null
    private var callback: OcrCameraCallback? = null
    /** The capture running (scan or manual), or null while the camera is stopped. */
    private var config: OcrCameraConfig? = null
    private var lastFrame: Bitmap? = null

    /** Applies [licence]: "LICENSE_EXPIRE", as for any licence this scanner cannot use. */
    fun applyLicense(licence: String): String = "LICENSE_EXPIRE"

    fun initCamera(activity: Activity) {
        this.activity = activity
    }

    /** The view the preview is drawn in, turned by [rotation] degrees. */
    fun bindPreview(container: ViewGroup, rotation: Int) {
        preview = container
    }

    fun setCallback(callback: OcrCameraCallback) {
        this.callback = callback
    }

    /** Scans for a card of [config]'s side and captures it once a frame passes the quality check. */
    fun startScanning(config: OcrCameraConfig) = start(config.copy(isScanMode = true))

    /** Manual capture: the next frame (or the one on screen) is taken as it is. */
    fun startCapture(config: OcrCameraConfig) = start(config.copy(isScanMode = false))

    /** Starts again with [config] (its mode as given). */
    fun restartCapture(config: OcrCameraConfig) = start(config)

    fun stopCamera() {
        config = null
        if (active === this) active = null
    }

    /** Capture is over (all sides are taken): the camera closes. */
    fun done() = stopCamera()

    fun onDestroy() {
        stopCamera()
        activity = null
        preview = null
        callback = null
        lastFrame = null
    }

    private fun start(config: OcrCameraConfig) {
        checkNotNull(licence) { "no licence applied" }
        this.config = config
        active = this
        if (!config.isScanMode) lastFrame?.let { onFrame(it) }
    }

    private fun onFrame(frame: Bitmap) {
        lastFrame = frame
        val config = config ?: return
        if (config.isScanMode && !passesQualityCheck(frame)) return
        val dir = activity?.cacheDir ?: return
        val file = File(dir, "iqa_${if (config.isFront) "front" else "back"}_${System.nanoTime()}.jpg")
        file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // One capture per start: the next side is started by the app.
        stopCamera()
        callback?.onCaptured(frame, file, config.isFront)
    }

    /** The camera device: the preview frames of the open camera. */
    object Device {
        val isOpen: Boolean get() = active != null

        /** One preview frame reaches the scanner that is capturing. */
        fun deliver(frame: Bitmap) {
            active?.onFrame(frame)
        }
    }

    companion object {
        /** The scanner capturing now (one camera). */
        private var active: OcrCameraService? = null

        /**
         * Mean luminance within 40..220 and a mean difference of neighbouring pixels' luminance
         * of at least 6 (a blurred or blank frame has next to none).
         */
        fun passesQualityCheck(frame: Bitmap): Boolean {
            val w = frame.width
            val h = frame.height
            if (w < 2 || h < 2) return false
            val pixels = IntArray(w * h)
            frame.getPixels(pixels, 0, w, 0, 0, w, h)
            val luma = IntArray(pixels.size) {
                val p = pixels[it]
                (299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000
            }
            val brightness = luma.average()
            var edges = 0L
            for (y in 0 until h) for (x in 1 until w) edges += Math.abs(luma[y * w + x] - luma[y * w + x - 1])
            val sharpness = edges.toDouble() / (h * (w - 1))
            return brightness in 40.0..220.0 && sharpness >= 6.0
        }
    }
}

/** What the scanner is asked to capture: the side, the mode (auto-scan or manual) and its timings. */
data class OcrCameraConfig(
    val env: String,
    val isScanMode: Boolean,
    val isFront: Boolean,
    val idTypeCode: String,
    val autoScanTimeout: Long,
    val sameKeyDelay: Long,
)

/** What the scanner tells the app: a captured image, the frame and its saved JPEG, of one side. */
interface OcrCameraCallback {
    fun onCaptured(frame: Bitmap, image: File, isFront: Boolean) {}
}
