/*
 * Closed set of four page states: normal, saved, removed, unknown.
 */
package com.briretia.paylater.widget.webview.ui.vm

enum class PageStatus {
    NORMAL,
    SAVED,
    REMOVED,
    UNKNOWN
}
