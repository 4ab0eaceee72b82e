/* Stand-in for Fotoapparat's camera configuration (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.selector.FlashSelector
import io.fotoapparat.selector.FocusModeSelector
import io.fotoapparat.selector.FpsRangeSelector
import io.fotoapparat.selector.ResolutionSelector
import io.fotoapparat.selector.SensorSensitivitySelector

/** A configuration the camera can be given or updated with. */
interface Configuration {
    val flashMode: FlashSelector?
}

/**
 * Flash, focus and fps default to the first value offered, unlike Fotoapparat, whose defaults are
 * flash off, continuous-picture then auto then fixed focus, and highest fps.
 */
data class CameraConfiguration(
    override val flashMode: FlashSelector = { firstOrNull() },
    val focusMode: FocusModeSelector = { firstOrNull() },
    val previewFpsRange: FpsRangeSelector = { firstOrNull() },
    val sensorSensitivity: SensorSensitivitySelector? = null,
    val previewResolution: ResolutionSelector = { maxByOrNull { it.area } },
    val pictureResolution: ResolutionSelector = { maxByOrNull { it.area } },
) : Configuration {

    class Builder {
        private var config = CameraConfiguration()
        fun flash(selector: FlashSelector) = apply { config = config.copy(flashMode = selector) }
        fun focusMode(selector: FocusModeSelector) = apply { config = config.copy(focusMode = selector) }
        fun previewFpsRange(selector: FpsRangeSelector) = apply { config = config.copy(previewFpsRange = selector) }
        fun sensorSensitivity(selector: SensorSensitivitySelector) = apply { config = config.copy(sensorSensitivity = selector) }
        fun previewResolution(selector: ResolutionSelector) = apply { config = config.copy(previewResolution = selector) }
        fun photoResolution(selector: ResolutionSelector) = apply { config = config.copy(pictureResolution = selector) }
        fun build() = config
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun default() = CameraConfiguration()
    }
}

/** Changes to a running camera's configuration. */
data class UpdateConfiguration(override val flashMode: FlashSelector? = null) : Configuration
