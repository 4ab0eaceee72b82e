/*
 * Sends native events to the Flutter side and asks it for data, all through the channel held by
 * FlutterManager. Most senders launch a coroutine on the main thread before sending, so they can
 * be called from any thread; invokeEvent is the exception. Events go out as a name plus a map
 * payload. Two calls ask Flutter for data: getAddressInfo passes the reply to a callback through
 * AddressCallback, and getGuiderViewLocation suspends until the reply has been parsed into a
 * GuideArea.
 */
package com.briretia.commonbiz.flutter.event

import channel.FlutterChannel
import channel.FlutterMethodChannel
import engine.FlutterManager
import com.briretia.commonbiz.flutter.LanguageProvider
import com.briretia.commonbiz.network.GuideArea
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object MethodEvent {

    /**
     * Both channels are looked up on every access, not cached, so a channel replaced in
     * FlutterManager is picked up; when null, the call is skipped silently, except in
     * getGuiderViewLocation, which throws instead.
     */
    private val methodChannel: FlutterMethodChannel?
        get() = FlutterManager.getInstance().getChannel().getMethodChannel()

    private val eventChannel: FlutterChannel?
        get() = FlutterManager.getInstance().getChannel()

    fun getAddressInfo(callback: (String?) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            // The reply is not returned here; it arrives later through AddressCallback, which
            // receives the caller's callback.
            methodChannel?.invokeMethod("getAddressInfo", null, AddressCallback(callback))
        }
    }

    /**
     * Unlike the other senders, this one does not switch to the main thread, so it runs on the
     * caller's thread and sends synchronously.
     */
    fun invokeEvent(method: String, callbackInfo: Map<String, Any>) {
        eventChannel?.sendEvent(method, callbackInfo)
    }

    fun notifyAddressChanged(addressInfo: Map<*, *>?) {
        GlobalScope.launch(Dispatchers.Main) {
            eventChannel?.sendEvent("addressInfoChanged", addressInfo)
        }
    }


    fun onCampaignActionCallback(
        actionType: String,
        url: String?,
        actionCommands: List<String>?
    ) {
        println("mical actionCommands=$actionCommands")
        // MainScope also dispatches on the main thread, so this behaves like the GlobalScope
        // launches in the other senders.
        MainScope().launch {
            // A null url or actionCommands is still sent as a key with a null value, not left out
            // of the map.
            eventChannel?.sendEvent(
                "onCampaignActionCallback",
                mapOf(
                    "actionType" to actionType, "actionCommands" to actionCommands, "url" to url
                )
            )
        }
    }

    fun onRocketTabClick(tab: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            eventChannel?.sendEvent(
                "onRocketTabClick",
                mapOf("tabName" to tab)
            )
        }
    }

    fun onSubFlowResult(map: Map<String, Any?>?) {
        GlobalScope.launch(Dispatchers.Main) {
            eventChannel?.sendEvent(
                "onSubFlowResult",
                map
            )
        }
    }

    fun paymentOrderResult( code: String, message: String) {
        GlobalScope.launch(Dispatchers.Main) {
            eventChannel?.sendEvent(
                "paymentOrderResult",
                mapOf("code" to code, "message" to message)
            )
        }
    }

    fun refreshLanguage() {
        GlobalScope.launch(Dispatchers.Main) {
            // The language is read when the coroutine runs on the main thread, not when
            // refreshLanguage is called.
            eventChannel?.sendEvent(
                "refreshLocalized",
                mapOf("value" to LanguageProvider.getLanguage())
            )
        }
    }

    // Asks the Flutter side for the area the user guide should point at
    suspend fun getGuiderViewLocation(): GuideArea = suspendCancellableCoroutine { continuation ->
        val channel = eventChannel
        // Resumes with an exception, so the awaiting caller gets the failure as a thrown exception
        // rather than a null result.
        if (channel == null) {
            continuation.resumeWithException(Exception("Flutter channel not available"))
            return@suspendCancellableCoroutine
        }
        channel.invokeMethod("atomeShowUserGuideView", null, object : MethodChannel.Result {
            override fun success(result: Any?) {
                try {
                    // The reply is turned into a string and then parsed as JSON, so Flutter must
                    // send a string that matches the fields of GuideArea.
                    val guideArea: GuideArea = GsonUtils.fromJson(
                        result.toString(),
                        object : TypeToken<GuideArea>() {}.type
                    )
                    continuation.resume(guideArea)
                } catch (e: Exception) {
                    // Parse errors are passed on to the caller as they are, not wrapped.
                    continuation.resumeWithException(e)
                }
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Only the code and message are kept; errorDetails is dropped.
                continuation.resumeWithException(
                    Exception("Flutter method error: $errorCode - $errorMessage")
                )
            }

            override fun notImplemented() {
                continuation.resumeWithException(Exception("Flutter method not implemented"))
            }
        })
    }

}
