/*
 * The app's MoEngage (marketing engagement) reporting: events with their properties, sent as
 * the signed-in user.
 */
package moengage

import javax.inject.Inject

open class MoEngageManager @Inject constructor() {
    /** Events tracked in this run, in order (MoEngage's SDK is not served: see stubs/com/moe). */
    val trackedEvents = mutableListOf<Pair<String, Map<String, Any>>>()

    open fun trackEvent(eventName: String, properties: Map<String, Any>) {
        trackedEvents += eventName to properties
    }
}
