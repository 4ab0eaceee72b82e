/*
 * Stand-in for DSBridge-Android's (wendu.dsbridge, not served by any registry) DWebView: a WebView
 * that keeps the objects registered with addJavascriptObject and runs a page's call on them.
 * A page calls `dsBridge.call("ns.method", args)`; [dispatch] is that call's native side: it finds
 * the @JavascriptInterface method, passes the JSON args (and a CompletionHandler to an asynchronous
 * method) and returns the answer. [callHandler] sends a call to the page the way DSBridge does.
 */
package wendu.dsbridge

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

open class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    private val javascriptObjects = HashMap<String, Any>()

    /** Registers [obj]'s @JavascriptInterface methods under [namespace] ("" for none). */
    fun addJavascriptObject(obj: Any?, namespace: String?) {
        if (obj != null) javascriptObjects[namespace.orEmpty()] = obj
    }

    fun removeJavascriptObject(namespace: String?) {
        javascriptObjects.remove(namespace.orEmpty())
    }

    /**
     * Runs the page's call [method] ("name" or "namespace.name") with [argsJson] (the JSON value
     * the page passes, or null). An asynchronous method (one taking a CompletionHandler) answers
     * through [onComplete]; a synchronous one's return value is returned and also given to it.
     * An unknown method answers nothing and returns null, as DSBridge does.
     */
    fun dispatch(method: String, argsJson: String?, onComplete: (Any?) -> Unit = {}): Any? {
        val dot = method.lastIndexOf('.')
        val namespace = if (dot < 0) "" else method.substring(0, dot)
        val name = method.substring(dot + 1)
        val target = javascriptObjects[namespace] ?: return null
        val arg = argsJson?.let { JSONTokener(it).nextValue() }
        val candidates = target.javaClass.methods.filter {
            it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        candidates.firstOrNull { it.parameterTypes.size == 2 && it.parameterTypes[1] == CompletionHandler::class.java }
            ?.let { asyncMethod ->
                asyncMethod.invoke(target, arg, object : CompletionHandler<Any?> {
                    override fun complete(retValue: Any?) = onComplete(retValue)
                    override fun complete() = onComplete(null)
                })
                return null
            }
        val syncMethod = candidates.firstOrNull { it.parameterTypes.size == 1 } ?: return null
        return syncMethod.invoke(target, arg).also(onComplete)
    }

    /** Calls the page's handler [method] with [args], as DSBridge's `_handleMessageFromNative`. */
    fun callHandler(method: String, args: Array<out Any?>?) {
        val data = JSONArray()
        args?.forEach { data.put(it ?: JSONObject.NULL) }
        val message = JSONObject().put("method", method).put("callbackId", ++callId).put("data", data.toString())
        evaluateJavascript("window._handleMessageFromNative($message)", null)
    }

    private var callId = 0
}
