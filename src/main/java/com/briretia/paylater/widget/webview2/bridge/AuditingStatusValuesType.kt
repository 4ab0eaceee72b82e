/*
 * Another HashMap token, letting Gson read JSON objects into maps.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.google.gson.reflect.TypeToken

internal class AuditingStatusValuesType : TypeToken<HashMap<*, *>>()
