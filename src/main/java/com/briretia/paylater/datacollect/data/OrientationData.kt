/*
 * Reads the device orientation once from the accelerometer and magnetic field sensors, with the
 * listener wrapped in a cancellable coroutine passed to withTimeoutOrNull with 1500. Each event caches the newest
 * reading of its sensor. Once both readings are present, it converts the orientation to whole
 * degrees, returns it as OrientationInfo and unregisters the listener. A missing SensorManager
 * yields null, and cancellation also unregisters the listener.
 */
package com.briretia.paylater.datacollect.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

class OrientationData : ObjectData() {

    override fun getTypeName(): String = "orientation"

    override suspend fun generateData(context: Context): Any? {
        val result = withTimeoutOrNull(1500) {
            suspendCancellableCoroutine<OrientationInfo?> { cont ->
                val sensorManager = ContextCompat.getSystemService(context, SensorManager::class.java)

                val accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                val magneticFieldSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

                var accelerometerValues: FloatArray? = null
                var magneticFieldValues: FloatArray? = null

                // R is the 3x3 rotation matrix filled by getRotationMatrix; values receives
                // azimuth, pitch and roll in radians from getOrientation.
                val R = FloatArray(9)
                val values = FloatArray(3)

                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent?) {
                        event?.let {
                            if (it.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                                accelerometerValues = it.values
                            }
                            if (it.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                                magneticFieldValues = it.values
                            }
                        }

                        // Failures while computing the orientation are ignored
                        runCatching {
                            val gravity = accelerometerValues
                            val geomagnetic = magneticFieldValues
                            // Both vectors need at least three components; until the second sensor
                            // reports, events only update the cache.
                            if (gravity != null && gravity.size >= 3 && geomagnetic != null && geomagnetic.size >= 3) {
                                SensorManager.getRotationMatrix(R, null, gravity, geomagnetic)
                                SensorManager.getOrientation(R, values)
                                // Both sensors keep firing until unregistration, so this check
                                // lets only the first complete reading resume the continuation.
                                if (cont.isActive) {
                                    // Degrees are truncated toward zero, e.g. a pitch of -0.5 rad
                                    // is -28.65 degrees and becomes -28.
                                    cont.resume(OrientationInfo(
                                            Math.toDegrees(values[0].toDouble()).toInt(),
                                            Math.toDegrees(values[1].toDouble()).toInt(),
                                            Math.toDegrees(values[2].toDouble()).toInt()))
                                    // The same listener was registered for both sensors, so this
                                    // stops both.
                                    sensorManager?.unregisterListener(this)
                                }
                            }
                        }
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

                    }
                }

                sensorManager?.registerListener(listener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL)
                sensorManager?.registerListener(listener, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL)
                cont.invokeOnCancellation { sensorManager?.unregisterListener(listener) }
                // Without a SensorManager no listener was registered, so the continuation resumes
                // with null at once.
                if (sensorManager == null) {
                    cont.resume(null)
                }
            }
        }

        return result
    }

    /**
     * The fields hold azimuth, pitch and roll, in the order getOrientation writes them.
     */
    data class OrientationInfo(val values0: Int, val values1: Int, val values2: Int) : Serializable
}
