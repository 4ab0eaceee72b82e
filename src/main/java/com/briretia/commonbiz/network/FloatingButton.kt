/*
 * The floating button of Campaigns: its id, name, action URL, resource type and resource URL.
 */
package com.briretia.commonbiz.network

data class FloatingButton(
    val id: String? = null,
    val name: String? = null,
    val actionUrl: String? = null,
    val resourceType: String? = null,
    val resourceUrl: String? = null
)
