package com.briretia.core.utils

/** The JSON text of this value (see [JsonUtils.toJson]). */
fun Any?.toJson(): String = JsonUtils.toJson(this)
