/*
 * Sends log lines a web page collected to the app's log pipeline, each with the page's device facts.
 */
package com.briretia.log_sdk

object LogsUploader {
    fun upload(logs: List<Log>, device: Map<String, String>) {
        logs.forEach { LogReporter.report(it.tag, "${it.message} $device") }
    }
}
