/*
 * Serializable enum of two attribute levels, encoded by their constant names.
 */
package com.moengage.core.model.data

import kotlinx.serialization.Serializable

@Serializable
public enum class UserAttributeLevel {
    PROJECT,

    PORTFOLIO,
}
