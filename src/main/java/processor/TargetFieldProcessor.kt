package processor

import proto.EventOuterClass.Event

/** "target": the page the event leads to (page events). */
class TargetFieldProcessor : FieldProcessor("target") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        if (!event.hasTarget()) return false
        builder[field] = pageOf(event.target)
        return true
    }
}
