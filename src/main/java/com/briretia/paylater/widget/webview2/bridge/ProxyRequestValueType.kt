/*
 * Runtime HashMap type token that Gson can deserialize objects into.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class ProxyRequestValueType : TypeToken<HashMap<*, *>>()
