/*
 * Stands in for the ADVANCE.AI "Guardian" liveness SDK (ai.advance.liveness.lib), which is not
 * served and needs a camera, native code and the vendor's servers. It keeps the calls the app
 * makes: init, the licence check, the device check; the detection itself is LivenessView.
 * No licence passes its check: a licence is the vendor's, which is not to be had here, so every one
 * is answered "LICENSE_ERROR", as the SDK answers a licence it cannot use.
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

    /** "LICENSE_ERROR": no licence can be used here. */
    @JvmStatic
    fun setLicenseAndCheck(license: String?): String = "LICENSE_ERROR"

    /** The licence that passed a check, which a detection needs (none here). */
    internal fun checkedLicense(): String? = license
}
