/*
 * Keeps the HashMap type available at runtime for Gson parsing.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class DeviceInfoMapType : TypeToken<HashMap<*, *>>()
