package com.briretia.commonbiz.network

/** A province picked in the province search. */
data class Province(val name: String) : java.io.Serializable
