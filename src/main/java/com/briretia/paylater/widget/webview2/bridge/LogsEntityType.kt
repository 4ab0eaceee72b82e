/*
 * Gives Gson the nullable LogsEntity type through a TypeToken subclass.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.log_sdk.LogsEntity
import com.google.gson.reflect.TypeToken

internal class LogsEntityType : TypeToken<LogsEntity?>()
