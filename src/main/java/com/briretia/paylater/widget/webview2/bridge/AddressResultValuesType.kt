/*
 * HashMap type token letting Gson turn JSON objects into maps.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class AddressResultValuesType : TypeToken<HashMap<*, *>>()
