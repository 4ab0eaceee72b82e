/*
 * One search suggestion, which holds only its text and may be null.
 */
package com.briretia.commonbiz.network

data class SearchSuggestion(
    val text: String? = null
)
