package callback

/** Receives a failed resource's throwable, code, message and extra. */
typealias ExtraTransformFunction = suspend (Throwable?, String?, String?, Any?) -> Unit
