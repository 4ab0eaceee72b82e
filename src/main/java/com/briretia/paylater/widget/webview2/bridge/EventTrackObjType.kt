/*
 * Preserves the wildcard HashMap type so Gson builds a map.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class EventTrackObjType : TypeToken<HashMap<*, *>>()
