package com.briretia.paylater.work

/** The output values every failed step carries. */
object WorkErrors {
    const val KEY_ERROR_MESSAGE = "error_message"

    fun errorData(message: String): Map<String, Any?> = mapOf(KEY_ERROR_MESSAGE to message)
}
