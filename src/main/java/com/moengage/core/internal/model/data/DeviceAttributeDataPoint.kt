/*
 * Describes one custom device attribute as a serializable data point holding a name, a value, an
 * optional type and a GMT timestamp.
 */
package com.moengage.core.internal.model.data

import com.moengage.core.internal.model.DataTypes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import serializers.AnySerializer

/**
 * The value is typed Any, so AnySerializer encodes it; the type is optional and is null when
 * absent.
 */
@Serializable
internal data class DeviceAttributeDataPoint(
    @SerialName("name")
    val attributeName: String,
    @SerialName("value")
    @Serializable(with = AnySerializer::class)
    val attributeValue: Any,
    @SerialName("type")
    val attributeType: DeviceAttributeType? = null,
    // Not serialized; a decoded data point always reports STRING
    @Transient
    val attributeDataType: DataTypes = DataTypes.STRING,
    @SerialName("gmt_ts")
    val trackedTime: Long
)
