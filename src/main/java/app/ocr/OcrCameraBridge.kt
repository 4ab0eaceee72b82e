/*
 * Implements the OcrCameraEngine contract without driving any camera. Every lifecycle,
 * configuration and callback method returns without side effects, so callers get no preview and no
 * callback events from this engine.
 */
package app.ocr

import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraConfig
import ocrcamera.OcrCameraCallback
import ocrcamera.OcrCameraEngine

class OcrCameraBridge : OcrCameraEngine {
    override fun attachPreview(viewGroup: ViewGroup, index: Int) {
    }

    override fun releaseCamera() {
    }

    /**
     * Yields null for any license string, so callers must cope with a missing key.
     */
    override fun getLicenseKey(license: String): String? {

        return null
    }

    override fun startCamera(config: OcrCameraConfig) {

    }

    override fun updateCameraConfig(config: OcrCameraConfig) {
    }

    override fun bindActivity(activity: FragmentActivity) {

    }

    override fun configureCamera(config: OcrCameraConfig) {

    }

    override fun setCameraCallback(cameraCallback: OcrCameraCallback) {

    }

    override fun done() {

    }


    override fun onDestroy() {

    }
}
