/*
 * Keeps the nullable Map<String, Any> type for Gson at runtime.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class AppsflyerValuesMapType : TypeToken<Map<String, Any>?>()
