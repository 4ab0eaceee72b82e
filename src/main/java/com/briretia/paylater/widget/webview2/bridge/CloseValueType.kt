/*
 * Anonymous-subclass token exposing a nullable wildcard HashMap type to Gson.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class CloseValueType : TypeToken<HashMap<*, *>?>()
