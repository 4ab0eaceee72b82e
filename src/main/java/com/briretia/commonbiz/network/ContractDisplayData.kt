package com.briretia.commonbiz.network

/** Answer of /api/finance/contract/display: the agreements a screen shows, in order. */
data class ContractDisplayData(
    val contracts: List<ContractDisplay>? = null
)

/**
 * One agreement with its checkbox: [required] ones must be checked to go on, [url] is its text.
 */
data class ContractDisplay(
    val displayId: Int,
    val title: String? = null,
    val url: String? = null,
    val required: Boolean = false,
    val defaultChecked: Boolean = false
)
