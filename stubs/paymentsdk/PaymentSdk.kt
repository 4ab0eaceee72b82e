/*
 * Stand-in for the proprietary payment SDK (paymentsdk), which is not to be had: it keeps what
 * the app hands it at set-up (the context and the registered application), so the app's calls
 * run and a caller can see whether the SDK was set up.
 */
package paymentsdk

import android.app.Application
import android.content.Context

object PaymentSdk {
    /** The application context the SDK was set up with; null before [init]. */
    var context: Context? = null
        private set

    /** The application registered for the SDK's page callbacks; null before [registerApplication]. */
    var application: Application? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun registerApplication(application: Application) {
        this.application = application
    }
}
