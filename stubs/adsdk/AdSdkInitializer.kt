/* Stand-in for the mini-app ad SDK's set-up (the SDK is not to be had): keeps what it is given. */
package adsdk

import android.content.Context

object AdSdkInitializer {
    var appKey: String? = null
        private set
    var production: Boolean? = null
        private set

    fun init(context: Context, appKey: String, production: Boolean, appSecret: String?) {
        this.appKey = appKey
        this.production = production
    }
}
