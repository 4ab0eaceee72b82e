/*
 * An uploaded photo's path and URL, plus any OcrResult that comes with it.
 */
package com.briretia.commonbiz.network

data class PhotoResponse(
    val path: String? = null,
    val url: String? = null,
    val ocrResult: OcrResult? = null
)
