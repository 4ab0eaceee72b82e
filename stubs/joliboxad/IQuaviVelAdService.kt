/*
 * Stand-in for the mini-app ad module (not to be had): it makes the SDK's ad service and is attached
 * to the context the SDK is started in. [QuaviVelAdService] shows no ads; it counts attachments.
 */
package joliboxad

import android.content.Context
import com.quavivel.android.sdk.platform.api.AdService

interface IQuaviVelAdService {
    fun attach(context: Context)
    fun createAdService(isDebug: Boolean): AdService
}

class QuaviVelAdService : IQuaviVelAdService, AdService {
    var attached = 0
        private set

    override fun attach(context: Context) {
        attached++
    }

    override fun createAdService(isDebug: Boolean): AdService = this
}
