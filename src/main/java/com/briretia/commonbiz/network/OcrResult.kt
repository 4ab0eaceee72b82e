/*
 * The OCR answer a PhotoResponse carries: full name, IC number and ID number.
 */
package com.briretia.commonbiz.network

data class OcrResult(
    val fullName: String? = null,
    val icNumber: String? = null,
    val idNumber: String? = null
)
