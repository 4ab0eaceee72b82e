/*
 * What ChunkFileAssembler.handleMessage made of a chunk: taken (Ok), the whole file assembled
 * (Completed), the transfer dropped (Cancelled), or a failure with its cause (Error).
 */
package com.briretia.paylater.widget.webview.common

import java.io.File

sealed class ChunkResult {
    object Ok : ChunkResult()

    data class Completed(val file: File) : ChunkResult()

    object Cancelled : ChunkResult()

    data class Error(val cause: Throwable) : ChunkResult()
}
