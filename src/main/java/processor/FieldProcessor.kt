package processor

import proto.EventOuterClass.Event
import proto.EventOuterClass.Page

/**
 * Writes one part ([field]) of an [Event] into the readable map that EventProcessorChain builds
 * (for the log SDK, which takes JSON). Returns false when the event does not carry that part.
 */
abstract class FieldProcessor(val field: String) {
    abstract fun process(event: Event, builder: MutableMap<String, Any?>): Boolean
}

/** A page as a readable map: its name and its params. */
internal fun pageOf(page: Page): Map<String, Any?> = linkedMapOf(
    "pageName" to page.pageName.name,
    "params" to LinkedHashMap(page.paramsMap),
)
