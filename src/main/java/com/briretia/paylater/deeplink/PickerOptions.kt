package com.briretia.paylater.deeplink

/** The options a picker sheet shows, as the list it keeps in its arguments. */
fun List<String>.toPickerOptions(): ArrayList<String> = ArrayList(this)
