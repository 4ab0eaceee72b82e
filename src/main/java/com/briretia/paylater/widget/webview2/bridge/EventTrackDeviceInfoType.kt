/*
 * Anonymous TypeToken subclass keeping the HashMap type for Gson reads.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class EventTrackDeviceInfoType : TypeToken<HashMap<*, *>>()
