package processor

import proto.EventOuterClass.Event

/** "timestamp": when the event was built, in epoch milliseconds. */
class TimestampFieldProcessor : FieldProcessor("timestamp") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        if (event.timestamp == 0L) return false
        builder[field] = event.timestamp
        return true
    }
}
