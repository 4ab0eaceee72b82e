/*
 * Holds the app's Flutter engine and the channel to its pages.
 */
package engine

import channel.FlutterChannel

class FlutterManager private constructor() {
    private val channel = FlutterChannel()

    fun getChannel(): FlutterChannel = channel

    companion object {
        private val instance = FlutterManager()

        fun getInstance(): FlutterManager = instance
    }
}
