package com.briretia.commonbiz.network

/** One deal of the deals list; [dataIndex] is its position in the list, set when it is loaded. */
data class Deals(
    val id: String? = null,
    val name: String? = null,
    val modelExtras: ModelExtras? = null
) {
    var dataIndex: Int = -1
}
