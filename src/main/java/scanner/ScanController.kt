package scanner

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import scanner.camera.CameraDevice

/**
 * Runs the scan screen's camera: the preview is open between [resumeScan] and [pauseScan], and
 * while scanning is on ([continueScan] .. [stopScan]) each frame is decoded with ZXing; the first
 * QR code found stops scanning and goes to [callback] on the main thread.
 */
class ScanController(
    private val barcodeView: View,
    private val viewfinderView: View,
    private val callback: BarcodeCallback,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    @Volatile
    private var scanning = false

    /** Opens the preview when [enable] (camera allowed), otherwise keeps it closed. */
    fun resumeScan(enable: Boolean) {
        if (enable) CameraDevice.open(::analyse) else CameraDevice.close()
        viewfinderView.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    fun pauseScan() = CameraDevice.close()

    /** Stops decoding; the preview stays open ([keepPreview] is kept for callers that say so). */
    fun stopScan(keepPreview: Boolean = false) {
        scanning = false
    }

    fun continueScan() {
        scanning = true
    }

    fun setQrGetHelp(view: View, onClick: () -> Unit) {
        view.setOnClickListener { onClick() }
    }

    /** The volume keys switch the torch: up on, down off. */
    fun handleKeyDown(keyCode: Int, event: KeyEvent?): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP -> { CameraDevice.torchOn = true; true }
        KeyEvent.KEYCODE_VOLUME_DOWN -> { CameraDevice.torchOn = false; true }
        else -> false
    }

    fun onDestroy() {
        scanning = false
        CameraDevice.close()
    }

    private fun analyse(yPlane: ByteArray, width: Int, height: Int) {
        if (!scanning) return
        val source = PlanarYUVLuminanceSource(yPlane, width, height, 0, 0, width, height, false)
        val result = try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        scanning = false
        mainHandler.post { callback.barcodeResult(BarcodeResult(result, null)) }
    }
}
