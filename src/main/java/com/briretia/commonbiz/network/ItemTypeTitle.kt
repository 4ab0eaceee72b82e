package com.briretia.commonbiz.network

/** A section title row in a recommendations grid. */
data class ItemTypeTitle(val title: String? = null)
