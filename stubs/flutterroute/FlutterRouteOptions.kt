/*
 * Stand-in for the Flutter container's route options and its page stack (the Flutter engine and
 * its pages are not to be had): a route is a page path, the context it is opened from and its
 * arguments; [FlutterPages] keeps the pages opened, in order, as the container would show them.
 */
package flutterroute

import android.content.Context

class FlutterRouteOptions private constructor(val path: String?, val context: Context?, val extras: Map<String, Any?>) {
    class Builder {
        private var path: String? = null
        private var context: Context? = null
        private val extras = LinkedHashMap<String, Any?>()

        fun setPath(path: String) = apply { this.path = path }

        fun setContext(context: Context?) = apply { this.context = context }

        fun putExtra(key: String, value: Any?) = apply { extras[key] = value }

        fun build() = FlutterRouteOptions(path, context, extras.toMap())
    }
}

/** The Flutter pages opened so far, the newest last. */
object FlutterPages {
    val opened = mutableListOf<FlutterRouteOptions>()

    fun open(options: FlutterRouteOptions) {
        synchronized(opened) { opened += options }
    }
}
