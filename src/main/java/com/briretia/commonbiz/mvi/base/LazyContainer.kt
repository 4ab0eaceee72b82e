/*
 * Wraps a RealContainer in Kotlin's Lazy interface for use with by delegation.
 */
package com.briretia.commonbiz.mvi.base

import kotlinx.coroutines.CoroutineScope

class LazyContainer(
    initialState: ViewState,
    parentScope: CoroutineScope,
) : Lazy<MviContainer> {

    private var cachedContainer: MviContainer? = null

    /**
     * Runs during construction, so the container is built and cached immediately and isInitialized
     * then returns true.
     */
    private val container: MviContainer = cachedContainer ?: RealContainer(initialState, parentScope).also {
        cachedContainer = it
    }

    override val value: MviContainer
        get() = container

    override fun isInitialized(): Boolean {
        return cachedContainer != null
    }
}
