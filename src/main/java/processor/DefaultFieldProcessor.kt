package processor

import proto.ActionOuterClass.Action
import proto.EventOuterClass.StatusMessage
import proto.Page.PageName

/**
 * Fills a field the event does not carry with the proto default of that field, so every
 * processed event has the same keys.
 */
class DefaultFieldProcessor {
    fun fill(field: String, builder: MutableMap<String, Any?>) {
        builder[field] = when (field) {
            "action" -> Action.forNumber(0)?.name
            "location", "target" -> linkedMapOf(
                "pageName" to PageName.forNumber(0)?.name,
                "params" to emptyMap<String, String>(),
            )
            "status" -> linkedMapOf(
                "status" to StatusMessage.Status.forNumber(0)?.name,
                "errorCode" to "",
                "errorMessage" to "",
            )
            "extra" -> emptyMap<String, String>()
            "timestamp" -> 0L
            else -> null
        }
    }
}
