package com.briretia.paylater.utils

/**
 * Hands a screen's result back once: the first [dispatch] runs, later ones (a second tap while
 * the screen is closing) are dropped.
 */
class ResultDispatcher {
    private var dispatched = false

    fun dispatch(block: () -> Unit) {
        if (dispatched) return
        dispatched = true
        block()
    }
}
