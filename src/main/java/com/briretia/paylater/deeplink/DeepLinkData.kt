package com.briretia.paylater.deeplink

import com.briretia.commonbiz.network.ModuleField
import com.google.gson.Gson

/** The filled fields as the data a page hands back (JSON of each field's name, text and value sent). */
fun List<ModuleField?>.toDeepLinkData(): String =
    Gson().toJson(filterNotNull().map { ModuleField(name = it.name, feedbackText = it.feedbackText, uploadValue = it.uploadValue) })
