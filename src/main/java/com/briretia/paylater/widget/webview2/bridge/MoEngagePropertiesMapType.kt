/*
 * Preserves a nullable wildcard Map type for Gson to deserialize.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class MoEngagePropertiesMapType : TypeToken<Map<*, *>?>()
