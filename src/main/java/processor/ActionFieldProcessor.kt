/*
 * Stores the action's enum name under "action". Returning true means the chain never falls back to
 * a default.
 */
package processor

import proto.EventOuterClass.Event

/** "action": the action's name. */
class ActionFieldProcessor : FieldProcessor("action") {
    override fun process(event: Event, builder: MutableMap<String, Any?>): Boolean {
        builder[field] = event.action.name
        return true
    }
}
