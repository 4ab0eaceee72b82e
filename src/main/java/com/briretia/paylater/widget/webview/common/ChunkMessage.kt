/*
 * One chunk of a file a page sends in pieces: which transfer (uuid) and stage it belongs to, its
 * Base64 data, and, on the last chunk, the file's name and optional MD5.
 */
package com.briretia.paylater.widget.webview.common

import com.briretia.paylater.widget.webview2.bridge.FileTransportStatus

data class ChunkMessage(
    val uuid: String,
    val status: FileTransportStatus,
    val data: String? = null,
    val fileName: String? = null,
    val md5: String? = null,
)
