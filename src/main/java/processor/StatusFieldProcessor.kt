package processor

import proto.EventOuterClass.Event

/** "status": the outcome of the action, with its error code and message. */
class StatusFieldProcessor : FieldProcessor("status") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        if (!event.hasStatus()) return false
        builder[field] = linkedMapOf(
            "status" to event.status.status.name,
            "errorCode" to event.status.errorCode,
            "errorMessage" to event.status.errorMessage,
        )
        return true
    }
}
