/*
 * The app's channel to its Flutter pages: events it sends them and methods it calls on them.
 * No Flutter engine runs in this build (see stubs/io/flutter), so sent events are kept in order
 * and a method call is answered "not implemented".
 */
package channel

import io.flutter.plugin.common.MethodChannel

open class FlutterChannel {
    private val methodChannel = FlutterMethodChannel()

    /** Events sent so far, in order: name and arguments. */
    val sentEvents = mutableListOf<Pair<String, Any?>>()

    fun getMethodChannel(): FlutterMethodChannel? = methodChannel

    fun sendEvent(name: String, args: Any?) {
        synchronized(sentEvents) { sentEvents += name to args }
    }

    fun invokeMethod(method: String, args: Any?, result: MethodChannel.Result) = methodChannel.invokeMethod(method, args, result)
}

/** The method half of the channel. */
class FlutterMethodChannel {
    fun invokeMethod(method: String, args: Any?, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
