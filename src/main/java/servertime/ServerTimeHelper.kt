/*
 * The backend's clock as the app knows it: the device time corrected by the offset last learned
 * from a server answer.
 */
package servertime

object ServerTimeHelper {
    @Volatile
    private var offsetMillis = 0L

    /** Records the server's time [serverMillis] as of now. */
    fun update(serverMillis: Long) {
        offsetMillis = serverMillis - System.currentTimeMillis()
    }

    fun getServerTime(): Long = System.currentTimeMillis() + offsetMillis
}
