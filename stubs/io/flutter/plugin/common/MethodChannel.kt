/*
 * Stand-in for the Flutter embedding's MethodChannel (the Flutter engine is not served): the
 * Result a method call is answered through, and the handler that answers calls.
 */
package io.flutter.plugin.common

class MethodChannel {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
