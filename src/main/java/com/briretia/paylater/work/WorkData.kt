package com.briretia.paylater.work

/**
 * The values handed to a worker (its input) or left by it (its output): a read-only map of
 * strings, booleans and other plain values, built with [Builder].
 */
class WorkData private constructor(private val values: Map<String, Any?>) {

    fun getString(key: String): String? = values[key] as? String

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun put(key: String, value: Any?) = apply { values[key] = value }

        fun putBoolean(key: String, value: Boolean) = apply { values[key] = value }

        fun putAll(map: Map<String, Any?>) = apply { values.putAll(map) }

        fun build() = WorkData(values.toMap())
    }

    companion object {
        val EMPTY = WorkData(emptyMap())
    }
}
