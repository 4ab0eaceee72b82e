/*
 * Another wildcard HashMap token so Gson yields a plain map.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class TrackingValueType : TypeToken<HashMap<*, *>>()
