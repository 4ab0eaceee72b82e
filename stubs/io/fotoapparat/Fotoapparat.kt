/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat 2.x), a device: no camera here.
 * Same classes and members as the library's, only those the app calls. The "camera" offers a few
 * resolutions; the configuration's photo-resolution selector picks one and a picture is a small
 * solid-colour JPEG of that size.
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.Configuration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.log.none
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraRenderer
import io.fotoapparat.view.FocalPointSelector

class Fotoapparat @JvmOverloads constructor(
    private val context: Context,
    private val view: CameraRenderer,
    private val focusView: FocalPointSelector? = null,
    private var lensPosition: LensPositionSelector = back(),
    private val scaleType: ScaleType = ScaleType.CenterCrop,
    private var cameraConfiguration: CameraConfiguration = CameraConfiguration.default(),
    private val cameraErrorCallback: (CameraException) -> Unit = {},
    private val logger: Logger = none(),
) {
    /** True between [start] and [stop]. */
    var isStarted: Boolean = false
        private set

    fun start() {
        isStarted = true
    }

    fun stop() {
        isStarted = false
    }

    /** Takes a picture: a solid JPEG of the photo resolution the configuration selects. */
    fun takePicture(): PhotoResult {
        val size = cameraConfiguration.pictureResolution(SUPPORTED) ?: SUPPORTED.first()
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(40, 90, 160))
        return PhotoResult(BitmapPhoto(bitmap, 0))
    }

    fun updateConfiguration(newConfiguration: Configuration) {
        cameraConfiguration = when (newConfiguration) {
            is CameraConfiguration -> newConfiguration
            is UpdateConfiguration -> cameraConfiguration.copy(
                flashMode = newConfiguration.flashMode ?: cameraConfiguration.flashMode
            )
            else -> cameraConfiguration
        }
    }

    /** Changes to the lens [newLensPosition] selects, with [newConfiguration]. */
    fun switchTo(newLensPosition: LensPositionSelector, newConfiguration: CameraConfiguration) {
        lensPosition = newLensPosition
        cameraConfiguration = newConfiguration
    }

    companion object {
        /** The resolutions the stand-in camera offers. */
        val SUPPORTED = listOf(Resolution(320, 240), Resolution(640, 480), Resolution(1280, 720))
    }
}
