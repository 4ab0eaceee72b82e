package com.briretia.offlinepackage.request

/**
 * One version check: the remote [url] and the mode keys asked about. [requestTimes] counts the
 * failed tries so far; the engine tries again while it is below [maxRetry].
 */
class Request(
    val url: String,
    val modes: List<String>,
    val maxRetry: Int = 2,
) {
    var requestTimes: Int = 0
}
