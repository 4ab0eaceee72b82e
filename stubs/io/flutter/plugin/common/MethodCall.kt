/*
 * Stand-in for the Flutter embedding's MethodCall (the Flutter engine is not served): a call's
 * method name and arguments.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
