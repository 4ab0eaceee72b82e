/*
 * Builds a Lazy MVI container whose coroutines run in, and end with, the owner's lifecycleScope.
 */
package com.briretia.commonbiz.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

fun LifecycleOwner.createContainer(initialState: ViewState): Lazy<MviContainer> {
    return LazyContainer(initialState, lifecycleScope)
}
