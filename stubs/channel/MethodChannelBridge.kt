/*
 * Stand-in for the Flutter host's method channel a screen is handed once its Flutter engine is
 * ready (the Flutter engine is not served): the screen sets the handler of the channel's calls.
 */
package channel

import io.flutter.plugin.common.MethodChannel

interface MethodChannelBridge {
    fun setHandler(handler: MethodChannel.MethodCallHandler?)
}
