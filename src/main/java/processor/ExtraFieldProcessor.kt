/*
 * Copies the extras into an insertion-ordered map. No extras returns false, so the chain writes
 * its default empty map.
 */
package processor

import proto.EventOuterClass.Event

/** "extra": the event's extra key/value pairs. */
class ExtraFieldProcessor : FieldProcessor("extra") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        if (event.extraCount == 0) return false
        builder[field] = LinkedHashMap(event.extraMap)
        return true
    }
}
