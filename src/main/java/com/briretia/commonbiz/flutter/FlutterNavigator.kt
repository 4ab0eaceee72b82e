package com.briretia.commonbiz.flutter

import android.content.Context
import flutterroute.FlutterPages
import flutterroute.FlutterRouteOptions

/** Opens the app's Flutter pages: a route built with [FlutterRouteOptions] goes to the Flutter container. */
class FlutterNavigator {
    fun open(options: FlutterRouteOptions, context: Context?) {
        FlutterPages.open(options)
    }
}
