package com.briretia.core.utils

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * JSON conversion through one shared Gson instance.
 */
object JsonUtils {
    private val gson = Gson()

    /** The JSON text of [any]; null becomes "null". */
    fun toJson(any: Any?): String = gson.toJson(any)

    fun toJsonString(any: Any?): String = toJson(any)

    /** Parses [json] into [clazz]; null or blank text, or text that does not parse, gives null. */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? =
        if (json.isNullOrBlank()) null else runCatching { gson.fromJson(json, clazz) }.getOrNull()

    /** Parses [json] into a generic [type] such as a TypeToken's; failures give null. */
    fun <T> fromJson(json: String?, type: Type): T? =
        if (json.isNullOrBlank()) null else runCatching { gson.fromJson<T>(json, type) }.getOrNull()

    /** Parses [json] into [clazz], throwing when it is not valid JSON for that class. */
    fun <T> toObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    /** True when [s] is a JSON object or array ("{...}" or "[...]"), not a bare word or number. */
    fun isJson(s: String?): Boolean {
        if (s.isNullOrBlank()) return false
        return runCatching {
            val element = JsonParser.parseString(s)
            element.isJsonObject || element.isJsonArray
        }.getOrDefault(false)
    }
}
