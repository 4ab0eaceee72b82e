package forward

import proto.EventOuterClass.Event

/** Receives each tracked event, with the user it was tracked for, besides the upload. */
fun interface EventForwarder {
    fun forward(event: Event, userId: String?)
}
