/*
 * Clears all entries and temporary files of the given ChunkFileAssembler when the observed owner
 * is destroyed.
 */
package com.briretia.paylater.widget.webview.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class CleanupObserver(
    private val assembler: ChunkFileAssembler,
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) = assembler.clearAll()
}
