/*
 * Pairs a batch of log records with string device attributes.
 */
package com.briretia.log_sdk

import androidx.annotation.Keep

@Keep
data class LogsEntity(
    val logs: List<Log>,
    val device: Map<String, String>,
)
