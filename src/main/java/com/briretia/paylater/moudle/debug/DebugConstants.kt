/*
 * Holds debug settings: a base URL as LiveData, a map of query parameters and a mock flag.
 */
package com.briretia.paylater.moudle.debug

import androidx.lifecycle.MutableLiveData

object DebugConstants {
    var baseUrl = MutableLiveData<String>()
        private set
    var queryParams = mutableMapOf<String, String>()
        private set
    var isMockEnabled = false

    fun toMockUrl(): String {
        // For example, a base b with {a=1, b=2} becomes b?a=1&b=2&, and the step below trims the
        // last '&'. With no parameters, the result is b?.
        val url = "${baseUrl.value}?${queryParams.keys.joinToString("") { "$it=${queryParams[it]}&" }}"
        // drop the trailing '&'
        return if (url.endsWith("&")) url.removeRange(url.length - 1, url.length) else url
    }
}
