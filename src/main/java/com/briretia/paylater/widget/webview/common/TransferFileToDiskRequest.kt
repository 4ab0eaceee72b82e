/*
 * Serializable data holder pairing a uuid and status with optional chunk data, MIME type, file
 * name and hash.
 */
package com.briretia.paylater.widget.webview.common

import java.io.Serializable

data class TransferFileToDiskRequest(
	val chunkData: String?,
	val status: String,
	val mimeType: String?,
	val uuid: String,
	val fileName: String?,
	val hash: String?
): Serializable
