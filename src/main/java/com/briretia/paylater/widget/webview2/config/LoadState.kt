/*
 * Names four page load phases: initialized, update, error and done.
 */
package com.briretia.paylater.widget.webview2.config

enum class LoadState {
    Initialized,
    Update,
    Error,
    Done,
}
