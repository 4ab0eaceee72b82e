/*
 * Stand-in for the app's Firebase-backed mobile services (Firebase Messaging, Analytics instance
 * id): Google's services are not to be had here, so there is nothing to initialize and no app
 * instance id to give; reported exceptions (Crashlytics) are kept in memory.
 */
package firebase

import com.briretia.core.service.IMobileService

class FirebaseMobileService : IMobileService {
    override fun initialize() {
    }

    override fun getAppInstanceId(callback: (String?) -> Unit) {
        callback(null)
    }

    val reportedExceptions = mutableListOf<Throwable>()

    override fun reportException(throwable: Throwable) {
        reportedExceptions += throwable
    }
}
