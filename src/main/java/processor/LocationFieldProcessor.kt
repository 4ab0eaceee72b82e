package processor

import proto.EventOuterClass.Event

/** "location": the page the event happened on. */
class LocationFieldProcessor : FieldProcessor("location") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        if (!event.hasLocation()) return false
        builder[field] = pageOf(event.location)
        return true
    }
}
