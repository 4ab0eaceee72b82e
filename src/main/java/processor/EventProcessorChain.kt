package processor

import proto.EventOuterClass.Event

/**
 * Turns an [Event] into a readable map, one key per processor, in the processors' order. A
 * part the event does not carry gets its default from [fallback].
 */
class EventProcessorChain(
    private val processors: List<FieldProcessor>,
    private val fallback: DefaultFieldProcessor,
) {
    fun process(event: Event): Map<String, Any?> {
        val builder = LinkedHashMap<String, Any?>()
        processors.forEach { processor ->
            if (!processor.process(event, builder)) fallback.fill(processor.field, builder)
        }
        return builder
    }
}
