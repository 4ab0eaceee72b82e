/*
 * Pairs a URL with its load stage: requested, started, finished.
 */
package com.briretia.paylater.moudle.web

data class UrlLoadEvent(val url: String, val stage: Stage) {
    enum class Stage {
        REQUESTED,
        STARTED,
        FINISHED
    }
}
