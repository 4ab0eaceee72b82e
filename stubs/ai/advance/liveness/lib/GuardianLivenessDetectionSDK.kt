/*
 * Stands in for the ADVANCE.AI "Guardian" liveness SDK (ai.advance.liveness.lib), which is not
 * served and needs a camera, native code and the vendor's servers. It keeps the calls the app
 * makes: init, the licence check, the device check; the detection itself is LivenessView.
 * A licence is the text the backend issued, "AAI-LICENSE;expires=<epoch millis>": it is checked
 * against this device's clock, as the SDK checks its licence.
 */
package ai.advance.liveness.lib

import android.app.Application

enum class Market { Indonesia, Singapore, Malaysia, Philippines, Vietnam, Thailand }

object GuardianLivenessDetectionSDK {
    private var application: Application? = null
    private var license: String? = null

    /** Whether this device can run a detection (it has a front camera); a host may switch it off. */
    @JvmStatic
    var deviceSupported: Boolean = true

    @JvmStatic
    fun init(application: Application, market: Market) {
        this.application = application
    }

    val isInitialized: Boolean get() = application != null

    @JvmStatic
    fun isDeviceSupportLiveness(): Boolean = deviceSupported

    /** "SUCCESS", "LICENSE_EXPIRE" (expired by this device's clock) or "LICENSE_ERROR" (unreadable). */
    @JvmStatic
    fun setLicenseAndCheck(license: String?): String {
        val expires = license?.takeIf { it.startsWith("AAI-LICENSE;") }
            ?.substringAfter("expires=", "")?.toLongOrNull() ?: return "LICENSE_ERROR"
        if (System.currentTimeMillis() > expires) return "LICENSE_EXPIRE"
        this.license = license
        return "SUCCESS"
    }

    /** The licence that passed the last check, which a detection needs. */
    internal fun checkedLicense(): String? =
        license?.takeIf { setLicenseAndCheck(it) == "SUCCESS" }
}
