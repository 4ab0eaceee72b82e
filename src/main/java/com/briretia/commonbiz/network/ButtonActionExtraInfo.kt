package com.briretia.commonbiz.network

import java.io.Serializable

/** The commands a CUSTOMIZED_ACTION pop-up button hands on. */
data class ButtonActionExtraInfo(
    val actionCommands: ArrayList<String>? = null
) : Serializable
