/*
 * Subclassing TypeToken preserves this HashMap type through erasure for Gson.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class KycPageValuesType : TypeToken<HashMap<*, *>>()
