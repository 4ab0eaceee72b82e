/*
 * Stands in for the device camera, which a JVM host does not have: while a preview is open the
 * camera's frames (the luminance plane of each preview image) reach the analyser the scanner set.
 * A host or test hands it a frame with deliver().
 */
package scanner.camera

object CameraDevice {
    private var analyser: ((ByteArray, Int, Int) -> Unit)? = null

    /** The torch, which the volume keys switch. */
    var torchOn: Boolean = false

    val isOpen: Boolean get() = analyser != null

    fun open(analyser: (ByteArray, Int, Int) -> Unit) {
        this.analyser = analyser
    }

    fun close() {
        analyser = null
    }

    /** One preview frame: [yPlane] holds width x height luminance bytes. */
    fun deliver(yPlane: ByteArray, width: Int, height: Int) {
        analyser?.invoke(yPlane, width, height)
    }
}
