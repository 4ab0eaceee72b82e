package com.briretia.moudle.credit.fragment

import android.content.Context
import com.briretia.paylater.PaylaterApp
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.selector.*
import io.fotoapparat.view.CameraRenderer
import kotlin.math.abs

// Preview and photo use the resolution whose pixel count is closest to 1280 x 720 (921600)
val configuration = CameraConfiguration.builder()
    .previewResolution { minByOrNull { abs(it.area - 921600) } }
    .photoResolution { minByOrNull { abs(it.area - 921600) } }
    .focusMode(firstAvailable(continuousFocusPicture(), autoFocus(), infinity(), fixed()))
    .flash(firstAvailable(autoRedEye(), autoFlash(), on(), off()))
    .previewFpsRange(highestFps())
    .sensorSensitivity(highestSensorSensitivity())
    .build()

/**
 * Binds a camera to cameraView with the shared configuration. CenterCrop fills the view and crops
 * the overflow. Camera errors reach the error callback; with isLoggingEnabled the camera logs to
 * logcat and a file, otherwise nowhere.
 */
fun createFotoapparat(
    context: Context,
    cameraView: CameraRenderer,
    error: (Exception) -> Unit
): Fotoapparat =
    Fotoapparat(
        context = context,
        view = cameraView,
        cameraConfiguration = configuration,
        scaleType = ScaleType.CenterCrop,
        cameraErrorCallback = error,
        logger = if (isLoggingEnabled()) loggers(logcat(), fileLogger(PaylaterApp.getInstance()))
        else loggers()
    )

fun isLoggingEnabled(): Boolean = true
