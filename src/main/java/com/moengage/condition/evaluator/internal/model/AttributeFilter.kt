/*
 * Carries one attribute condition decoded from JSON, with each property bound to its snake_case
 * key and typed by the neighbouring enums.
 */
package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * No property has a default value, so every key, nullable ones included, must appear in the JSON
 * unless the Json configuration relaxes this.
 */
@Serializable
internal data class AttributeFilter(
    @SerialName("name") val name: String,
    @SerialName("negate") val negate: Boolean,
    @SerialName("case_sensitive") val caseSensitive: Boolean?,
    @SerialName("value") val value: JsonElement?,
    @SerialName("value1") val value1: JsonElement?,
    @SerialName("value_type") val valueType: DateValueType?,
    @SerialName("operator") val operator: SupportedOperator,
    @SerialName("data_type") val dataType: SupportedDataType?,
    @SerialName("array_filter_type") val arrayFilterType: ArrayFilterType?
)
