package eventbus

import com.briretia.commonbiz.flutter.Flutter

/**
 * The app's bus of named events: what is posted on [getEventBus] reaches every listener
 * registered for that name with [Flutter.registerEventWithData] (the app's pages among them).
 */
class EventCenter private constructor() {
    fun getEventBus(): Flutter = Flutter

    companion object {
        private val instance = EventCenter()

        fun getInstance(): EventCenter = instance
    }
}
