/*
 * Lists the stages of a file transfer. kotlinx.serialization maps each stage to its upper-case
 * SerialName, and the companion performs the same lookup from a plain string.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class FileTransportStatus {
    @SerialName("START")
    Start,

    @SerialName("PROCESSING")
    Processing,

    @SerialName("END")
    End,

    @SerialName("FAILED")
    Failed,

    @SerialName("CANCEL")
    Cancel;

    companion object {
        fun fromValue(
            value: String,
        ): FileTransportStatus {
            // Matching is exact and case-sensitive, so "END" gives End while "end" throws
            // IllegalArgumentException.
            return when (value) {
                "START" -> Start
                "PROCESSING" -> Processing
                "END" -> End
                "FAILED" -> Failed
                "CANCEL" -> Cancel
                else -> throw IllegalArgumentException("Unknown file transport status: $value")
            }
        }
    }
}
