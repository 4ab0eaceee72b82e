package events

/** Told each event the mini-app SDK reports, with its parameters. */
fun interface JoliBoxEventCallback {
    fun onEvent(eventName: String, params: Map<String, Any?>)
}
