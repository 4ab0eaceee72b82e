package com.briretia.commonbiz.network

import java.io.Serializable

/** The extra the backend sends with a confirmed order: the action form it still asks for. */
data class OrderExtra(
    val actionForm: ActionForm? = null
) : Serializable
