/*
 * Maps the date value kinds "relative_past", "relative_future" and "absolute" from JSON onto enum
 * constants.
 */
package com.moengage.condition.evaluator.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class DateValueType {
    @SerialName("relative_past")
    PAST,
    @SerialName("relative_future")
    FUTURE,
    @SerialName("absolute")
    ABSOLUTE
}
