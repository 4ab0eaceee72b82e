package callback

/** Receives a failed resource's throwable, code and message. */
typealias TransformFunction = suspend (Throwable?, String?, String?) -> Unit
