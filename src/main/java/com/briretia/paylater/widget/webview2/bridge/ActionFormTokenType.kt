/*
 * Keeps the nullable Map<String, Any> type at runtime for Gson.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class ActionFormTokenType : TypeToken<Map<String, Any>?>()
