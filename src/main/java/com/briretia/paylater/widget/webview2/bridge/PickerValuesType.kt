/*
 * Captures OfflineTimePicker as a Gson TypeToken for typed JSON parsing.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.commonbiz.network.OfflineTimePicker
import com.google.gson.reflect.TypeToken

internal class PickerValuesType : TypeToken<OfflineTimePicker>()
