/* Stand-in for Fotoapparat's camera errors (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.exception.camera

open class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class UnavailableSurfaceException : CameraException("No preview surface is available.")
