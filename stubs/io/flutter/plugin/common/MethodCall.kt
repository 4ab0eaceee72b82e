/*
 * Stand-in for the Flutter embedding's MethodCall (the Flutter engine is not served): a call's
 * method name and arguments; [argument] reads one entry of a map (or JSON object) of arguments.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        is org.json.JSONObject -> arguments.opt(key) as T?
        else -> throw ClassCastException()
    }
}
