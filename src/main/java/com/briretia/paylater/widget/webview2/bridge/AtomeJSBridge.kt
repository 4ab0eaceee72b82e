/*
 * Exposes native features to a web page through DSBridge: each @JavascriptInterface method
 * receives the page's arguments and, usually, a CompletionHandler for its reply. Nearly every
 * method first passes its params to parseBridgeParams with this bridge, its own method name and a
 * kotlinx serializer schema. A null result ends the call, and the optional handleError lambda,
 * which receives the validation error, decides what the page gets back. Valid data is then turned
 * into native values, often by re-parsing the JSON text with Gson, and handed to the
 * JsBridgeCallback stored by setBridgeCallBack, to app singletons or to injected services. Android
 * calls JavascriptInterface methods on a WebView background thread, so UI work is wrapped in
 * MainScope().launch. Until setBridgeCallBack has run, every bridgeCallBack?. call does nothing,
 * and the page hears back only where a method answers the handler itself.
 */
package com.briretia.paylater.widget.webview2.bridge

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.FlowParams
import com.briretia.paylater.moudle.kyc.KycFlowResult
import com.briretia.paylater.moudle.kyc.personalinfo.card.CardKycProcessJumpHandler
import appcontext.AppContainer
import appcontext.toLanguageCode
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.flutter.event.MethodEvent
import com.briretia.commonbiz.network.ChatBotUiStyle
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.commonbiz.network.OfflineTimePicker
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.permission.PermissionStatus
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.OCREntity
import com.briretia.commonbiz.user.UserRepo
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.core.analytics.EventTracker
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ScreenInfoHelper
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.log_sdk.LogsEntity
import com.briretia.log_sdk.LogsUploader
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.deeplink.deepLinkScope
import com.briretia.paylater.helper.popup.CampaignPopupDispatcher
import com.briretia.paylater.utils.AppsFlyerHelper
import com.briretia.paylater.widget.webview.common.ParamsValidator.ValidationError
import com.briretia.paylater.widget.webview.share.ShareChannelHelper
import com.briretia.paylater.widget.webview.share.loadLocalShareChannels
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.google.protobuf.InvalidProtocolBufferException
import keyvaluestore.StoreHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import com.briretia.core.service.IMobileService
import moengage.MoEngageManager
import org.json.JSONException
import org.json.JSONObject
import paymentintent.PaymentIntent
import paymentservice.PaymentServiceProvider
import proto.ActionOuterClass
import proto.EventOuterClass
import servertime.ServerTimeHelper
import sharecustomize.ShareCustomizeParams
import timber.log.Timber
import wendu.dsbridge.CompletionHandler

/**
 * JS交互
 */
open class AtomeJSBridge(
    val deepLinkHandler: DeepLinkHandler,
    private val globalConfigUtil: GlobalConfigUtil,
    private val appsFlyer: AppsFlyerService,
    val deviceInfoService: DeviceInfoService,
    private val iMobileService: IMobileService,
    val userRepo: UserRepo,
    private val paymentIntent: PaymentIntent,
    private val enumTypesHelper: EnumTypesHelper,
    open val moEngageManager: MoEngageManager
) : JsBridge {
    /**
     * Host-side receiver for page, UI and permission actions. It stays null until
     * setBridgeCallBack runs, and while it is null the delegating methods skip their work without
     * failing.
     */
    internal var bridgeCallBack: JsBridgeCallback? = null

    /**
     * Overwrites any earlier callback, so only the most recently set host receives calls.
     */
    override fun setBridgeCallBack(jsBridgeCallBack: JsBridgeCallback) {
        bridgeCallBack = jsBridgeCallBack
    }

    /**
     * Replies with a map whose isSuccess value is the string "true" or "false", not a JSON
     * boolean. A validation failure also adds the error message, for example
     * {"isSuccess":"false","error":"..."}.
     */
    @JavascriptInterface
    fun addOneCampaign(params: Any?, handler: CompletionHandler<Any?>) {
        val data = parseBridgeParams(
            this,
            params,
            "addOneCampaign",
            JsonObject.serializer(),
            handleError = {
                handler.complete(JSONObject(mapOf("isSuccess" to "false", "error" to it.message)))
            }
        ) ?: return
        // Any Gson or dispatcher exception lands in onFailure, so the page still gets an isSuccess
        // "false" reply with the exception message.
        runCatching {
            val popups = data["popups"]
            val listJson = popups?.toString()
            // The kotlinx JSON text of "popups" is parsed again by Gson into plain List<Any>
            // elements, so nested objects become maps and numbers become Doubles.
            val popupList: List<Any>? = GsonUtils.fromJson(listJson, object : TypeToken<List<Any>>() {}.type)

            // An empty or unparsable list counts as failure. {"popups":[]} gives isSuccess "false"
            // with no error key, and nothing is added.
            val success = !popupList.isNullOrEmpty()
            if (success) {
                // success is true only when popupList is non-null and non-empty, so the !! here
                // cannot throw.
                CampaignPopupDispatcher.addCampaigns(popupList!!)
            }
            handler.complete(JSONObject(mapOf("isSuccess" to success.toString())))
        }.onFailure {
            Timber.e(it)
            handler.complete(
                JSONObject(
                    mapOf(
                        "isSuccess" to "false",
                        "error" to it.message.toString()
                    )
                )
            )
        }
    }

    // back_to_close_web_page_and_redirect_to_specific_page
    @JavascriptInterface
    fun backAndNavigate(params: Any?) {
        // The parse and the host navigation run on the main thread. Exceptions are swallowed by
        // runCatching and the page gets no reply, because this method takes no handler.
        MainScope().launch {
            runCatching {
                val data = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "backAndNavigate",
                    JsonObject.serializer(),
                    handleError = { Timber.w("JSBridge backAndNavigate: value is not a JSONObject") }
                )
                if (data != null) {
                    // The as? JsonPrimitive casts turn arrays or objects under these keys into
                    // null instead of throwing. A JSON null also yields null, and both values go
                    // to the host as they are.
                    val backPoint = (data["backPoint"] as? JsonPrimitive)?.contentOrNull
                    val deeplink = (data["deeplink"] as? JsonPrimitive)?.contentOrNull
                    Timber.d("backAndNavigate backPoint $backPoint deeplink $deeplink")
                    bridgeCallBack?.backAndNavigate(backPoint, deeplink)
                }
            }
        }
    }

    /**
     * 绑定邮箱
     */
    @JavascriptInterface
    fun bindEmail(params: Any?, handler: CompletionHandler<Any?>) {
        // The parse result is discarded, so the host bindEmail runs whether or not params match
        // EmptyParams. The handler is passed on and the host gives the reply.
        runCatching {
            parseBridgeParams(this, params, "bindEmail", EmptyParams.serializer())
            bridgeCallBack?.bindEmail(handler)
        }
    }

    /**
     * The page always receives null, on validation failure, on success and on exception, so it
     * cannot tell the outcomes apart. The method only stores the payment asset in the payment
     * service.
     */
    @JavascriptInterface
    fun callbackAddPaymentMethodFlow(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            parseBridgeParams(
                this,
                params,
                "callbackAddPaymentMethodFlow",
                JsonObject.serializer(),
                handleError = { handler.complete(null) }
            ) ?: return

            // The asset is read from the raw params, not from the validated object. It is found
            // only when params is an org.json JSONObject, and any other type gives an empty string
            // for Gson to parse.
            val paymentAsset = ((params as? JSONObject)?.optString("paymentAsset") ?: "")
            val paymentMethodAsset = GsonUtils.fromJson(paymentAsset, PaymentAsset::class.java)
            // Stored under the key "PaymentMethodAsset", which code reading from
            // PaymentServiceProvider must use unchanged.
            PaymentServiceProvider.getService().putData("PaymentMethodAsset", paymentMethodAsset)
            handler.complete(null)
        }.onFailure {
            handler.complete(null)
            it.printStackTrace()
        }
    }

    /**
     * 是否能够处理deepLink
     */
    @JavascriptInterface
    fun canHandleDeepLink(params: Any?, handler: CompletionHandler<Any?>) {
        // Replies with a plain boolean. Invalid params answer false, and a missing url is checked
        // as Uri.parse("").
        val data = parseBridgeParams(
            this,
            params,
            "canHandleDeepLink",
            CanHandleDeepLinkParams.serializer(),
            handleError = { handler.complete(false) }
        ) ?: return
        Timber.d("JSBridge refer Value: $data")
        val canHandle = deepLinkHandler.checkDeepLink(Uri.parse(data.url ?: ""))
        // Only DeepLinkParseResult.CAN_HANDLE maps to true. Every other parse result is reported
        // to the page as false.
        handler.complete(canHandle == DeepLinkParseResult.CAN_HANDLE)
    }

    /**
     * Replies with {"status": status.status}. If no host callback is set, the status is
     * PermissionStatus.NotSupported, and a validation failure or exception replies with null.
     */
    @JavascriptInterface
    fun checkPermission(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            val data = parseBridgeParams(
                this,
                params,
                "checkPermission",
                CheckPermissionParams.serializer(),
                handleError = { handler.complete(null) }
            ) ?: return
            val permission = data.permission

            // 获取权限状态
            val status = bridgeCallBack?.checkPermission(permission) ?: PermissionStatus.NotSupported
            Timber.d("JSBridge checkPermission params:$data --- status: $status")
            handler.complete(JSONObject(mapOf("status" to status.status)))
        }.onFailure {
            it.printStackTrace()
            handler.complete(null)
        }
    }

    /**
     * 关闭当前页面
     */
    @JavascriptInterface
    fun close(params: Any?) {
        // The validated object is converted through Gson into a HashMap<String, Any>, which is
        // Serializable and can therefore go into the Bundle below. Invalid params still close the
        // page, with a null bundle.
        val closeMap = parseBridgeParams(
            this,
            params,
            "close",
            JsonObject.serializer(),
            handleError = { bridgeCallBack?.closePage(null) }
        )?.let {
            Gson().fromJson<HashMap<String, Any>>(
                it.toString(),
                object : TypeToken<HashMap<String, Any>>() {}.type
            )
        } ?: return

        Timber.d("JSBridge Close Value: $closeMap")
        // The raw params text, not the converted map, is broadcast through MessageRouter before
        // the page closes, so listeners receive the payload before the page goes away.
        MessageRouter.getInstance().send(params.toString())

        // The host reads the page's close data from the Bundle key "value".
        bridgeCallBack?.closePage(Bundle().apply {
            putSerializable("value", closeMap)
        })
    }

    @JavascriptInterface
    fun customNavigationBarStyle(params: Any?) {
        // Only NavigationBarStyleType.Immersion has an effect. An invalid style ends the block
        // through return@runCatching without any reply.
        MainScope().launch {
            runCatching {
                val navigationBarStyle = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "customNavigationBarStyle",
                    NavigationBarStyleParams.serializer()
                )
                    ?: return@runCatching

                when (navigationBarStyle.style) {
                    NavigationBarStyleType.Immersion ->
                        bridgeCallBack?.setImmersiveNavigationBar()
                }
            }
        }
    }

    @JavascriptInterface
    fun deviceInfo(params: Any?, handler: CompletionHandler<Any?>) {
        // The parse result is discarded, so the reply is built for any params. Everything below
        // runs synchronously on the calling thread.
        parseBridgeParams(this, params, "deviceInfo", EmptyParams.serializer())
        // The AppsFlyer device info is serialized with JsonUtils and read back by Gson as a Map,
        // so JSONObject nests it as an object and not as an opaque value.
        val appsflyerDeviceInfoParams = GsonUtils.fromJson<Map<String, Any>>(
            JsonUtils.toJson(AppsFlyerHelper.buildDeviceInfo(appsFlyer)),
            object : TypeToken<Map<String, Any>>() {}.type
        )
        // appsflyerParams repeats projectName next to the AppsFlyer info. referrerInfo is added only when
        // AppsFlyer has one, so the key is absent otherwise, not null.
        val appsflyerParams = mutableMapOf<String, Any>(
            "projectName" to "aaclub_flutter_app",
            "deviceInfo" to appsflyerDeviceInfoParams
        )
        val referrerInfo = appsFlyer.getReferrerInfo()
        if (referrerInfo != null) {
            appsflyerParams["referrerInfo"] = referrerInfo
        }
        // androidId is always the literal "UNKNOWN". pageSessionId comes from the host and is null
        // without a callback. isDeviceFirstLogin is true whenever the cached user id is null or
        // empty.
        handler.complete(
            JSONObject(
                mutableMapOf(
                    "os" to "ANDROID",
                    "advertisingId" to DeviceInfoUtils.getAdvertisingId(),
                    "type" to Build.TYPE,
                    "id" to Build.ID,
                    "product" to Build.PRODUCT,
                    "androidId" to "UNKNOWN",
                    "board" to Build.BOARD,
                    "brand" to Build.BRAND,
                    "device" to Build.DEVICE,
                    "manufacturer" to Build.MANUFACTURER,
                    "language" to
                            AppContainer.getInstance().getLocaleConfig().getLocale().let {
                                // The app's configured locale, not the system locale, is turned
                                // into the language code sent to the page.
                                toLanguageCode(it)
                            },
                    "projectName" to "aaclub_flutter_app",
                    "deviceId" to DeviceInfoUtils.getDeviceId(),
                    "appVersion" to DeviceInfoUtils.getAppVersion(Utils.getApp()),
                    "osVersion" to DeviceInfoUtils.getOsVersion(),
                    "statusBarHeight" to globalConfigUtil.getStatusBarHeight().toString(),
                    "pageSessionId" to (bridgeCallBack?.getPageSessionId()),
                    "capabilities" to AppContainer.getInstance().getFeatureConfig().getCapabilities(),
                    "appsflyerDeviceInfoParams" to appsflyerParams,
                    "linkId" to EventTracker.getInstance().getLinkId(),
                    "linkType" to EventTracker.getInstance().getLinkType(),
                    "isDeviceFirstLogin" to UserCache.getInstance().currentUserId().isNullOrEmpty()
                ) as Map<*, *>
            )
        )
    }

    @JavascriptInterface
    fun downloadFile(params: Any?, handler: CompletionHandler<Any?>) {
        // A validation failure goes to onDownloadFileArgsInvalid with the handler, so the host
        // builds the error reply. Without a host, the page gets no reply on either path.
        val data = parseBridgeParams(
            this,
            params,
            "downloadFile",
            DownloadFileParams.serializer(),
            handleError = { bridgeCallBack?.onDownloadFileArgsInvalid(handler) }
        ) ?: return

        bridgeCallBack?.downloadFile(data, handler)
    }

    @JavascriptInterface
    fun eventBus(params: Any?, handler: CompletionHandler<Any?>) {
        // The handler is never answered, and failures are only passed to the catch block. The
        // command is posted to EventBusHelper on the main thread after the data has been converted
        // here.
        runCatching {
            val cmdParams = parseBridgeParams(this, params, "eventBus", EventBusParams.serializer()) ?: return
            val cmd = cmdParams.cmd
            val data = cmdParams.data
            // Gson reads data as a raw Map, so every number becomes a Double. For example
            // {"a":1,"b":null} becomes {a=1.0, b=null} before filtering.
            val rawParams = data?.let {
                Gson().fromJson<Map<*, *>>(it.toString(), object : TypeToken<Map<*, *>>() {}.type)
            }
            // Entries with non-String keys or null values are dropped, so {a=1.0, b=null} reaches
            // the bus as {a=1.0}. Missing data posts an empty map.
            val dataMap = rawParams?.entries
                ?.filter { it.key is String && it.value != null }
                ?.associate { (it.key as String) to (it.value as Any) }
                ?: emptyMap()

            MainScope().launch {
                EventBusHelper.post(cmd, dataMap)
            }
        }.onFailure {
            Timber.e(it)
        }
    }

    @JavascriptInterface
    fun exitApp(params: Any?, handler: CompletionHandler<Any?>) {
        // The parse outcome does not gate the call: AppUtils.a runs on the main thread for any
        // params, and its exceptions are dropped. The page is never answered.
        MainScope().launch {
            parseBridgeParams(this@AtomeJSBridge, params, "exitApp", EmptyParams.serializer())
            runCatching { AppUtils.exitApp() }
        }
    }

    @JavascriptInterface
    fun fetchAddressFieldInfo(params: Any?, handler: CompletionHandler<Any?>) {
        // The reply comes asynchronously from MethodEvent's callback. A null string gives a null
        // reply, and anything else is parsed into a JSONObject.
        runCatching {
            parseBridgeParams(this, params, "fetchAddressFieldInfo", EmptyParams.serializer())
            Timber.d("JSBridge fetchAddressFieldInfo")
            MethodEvent.getAddressInfo { data ->
                val dataString = data
                handler.complete(if (dataString != null) JSONObject(dataString) else null)
            }
        }
    }

    @JavascriptInterface
    fun fetchKYCModuleInfo(params: Any?, handler: CompletionHandler<Any?>) {
        // The host's KYC module info is serialized by JsonUtils and parsed back into a JSONObject.
        // Any exception, including a failure to parse, is swallowed and leaves the page without a
        // reply.
        MainScope().launch {
            runCatching {
                parseBridgeParams(this@AtomeJSBridge, params, "fetchKYCModuleInfo", EmptyParams.serializer())
                val data = bridgeCallBack?.getKycModuleInfo()
                Timber.d("JSBridge--fetchKYCModuleInfo: ${JsonUtils.toJson(data)}")
                handler.complete(JSONObject(JsonUtils.toJson(data)))
            }
        }
    }

    // 获取页面栈信息
    @JavascriptInterface
    fun getBackPointStack(params: Any?, handler: CompletionHandler<Any?>) {
        // The parse result is discarded. Every back point is converted with toString, and the list
        // is wrapped so the page receives {"backPoints":[...]}.
        parseBridgeParams(this, params, "getBackPointStack", EmptyParams.serializer())
        // 创建数组并添加页面栈信息
        val backPoints = BackPointMKManager.getBackPoints().map { it.toString() }

        val stack = JSONObject(
            mapOf(
                "backPoints" to backPoints
            )
        )
        Timber.d("getBackPointStack stack: $stack")
        handler.complete(stack)
    }

    /**
     * Get global config.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun getGlobalConfig(params: Any?, handler: CompletionHandler<Any?>) {
        // No runCatching here: a JSONException from an unexpected serialization escapes the
        // interface method, as the @Throws declares.
        parseBridgeParams(this, params, "getGlobalConfig", EmptyParams.serializer())
        Timber.d("JSBridge getGlobalConfig")
        handler.complete(JSONObject(JsonUtils.toJson(globalConfigUtil.getGlobalConfig())))
    }

    /*
     * {
     *     "checkPaymentAssetSetup": true,
     *     "offerId": "xxxxxxxxxxx",
     *     "campaignId": "xxxxxxxxxx",
     *     "deeplink": false
     * }
     * 获取支付方式
     */
    @JavascriptInterface
    fun getPaymentMethodConfig(params: Any?, handler: CompletionHandler<Any?>) {
        // Two paths. With checkPaymentAssetSetup true, the host fetches the config and replies
        // later through its callback. Otherwise the payment service is asked synchronously and the
        // reply is built here.
        runCatching {
            val itemData = parseBridgeParams(
                this,
                params,
                "getPaymentMethodConfig",
                PaymentMethodConfigParams.serializer(),
                handleError = { handler.complete(null) }
            )
                ?: return
            // checkPaymentAssetSetup is lowercased before the strict parse, so "TRUE" counts as
            // true. deeplink is not lowercased, so "TRUE" there parses to null and falls back to
            // false.
            val checkPaymentAssetSetup = itemData.checkPaymentAssetSetup?.lowercase()?.toBooleanStrictOrNull()
            val offerId = itemData.offerId
            val campaignId = itemData.campaignId
            val deeplink = itemData.deeplink?.toBooleanStrictOrNull() ?: false
            if (checkPaymentAssetSetup == true) {
                // web回调
                bridgeCallBack?.getPaymentMethodConfig(offerId, campaignId, deeplink) { code, message, response ->
                    val result = JSONObject().apply {
                        put("code", code)
                        put("message", message)
                        // The host's response object is turned into JSON text by Gson and then
                        // into a JSONObject. A null response leaves data null.
                        put("data", response?.let { JSONObject(GsonUtils.toJson(it)) })
                    }
                    handler.complete(result)
                }

            } else {
                // app 处理并返回
                val supplyResponse =
                    PaymentServiceProvider.getService().getPaymentMethods(offerId, campaignId, deeplink)
                // Payment assets are cleared on the returned object before serialization, so the
                // page receives the methods without their assets.
                supplyResponse?.setPaymentAssets(null)
                val result = JSONObject().apply {
                    // The code is "FAILED" only when the service returns null, and data is then
                    // null as well. The message is always empty on this path.
                    put("code", if (supplyResponse == null) "FAILED" else "SUCCESS")
                    put("message", "")
                    put("data", supplyResponse?.let { JSONObject(GsonUtils.toJson(it)) })
                }
                handler.complete(result)
            }
        }.onFailure {
            it.printStackTrace()
            handler.complete(null)
        }
    }

    /**
     * GET_SERVER_TIME
     */
    @JavascriptInterface
    fun getServerTime(params: Any?): Any {
        // A synchronous call: the server time is returned directly as the call's value, and the
        // parse result is ignored.
        parseBridgeParams(this, params, "getServerTime", EmptyParams.serializer())
        return ServerTimeHelper.getServerTime()
    }

    /**
     * SET_GET_REMOVE_STORE_VALUE1
     */
    @JavascriptInterface
    fun getStoreValue(params: Any?, handler: CompletionHandler<Any?>) {
        // A validation failure replies with an empty string, the same value as a missing key, so
        // the page cannot tell the two apart.
        val value = parseBridgeParams(
            this,
            params,
            "getStoreValue",
            GetStoreValueParams.serializer(),
            handleError = { handler.complete("") }
        )
            ?: return
        Timber.d("JSBridge getStoreValue Value: $value")
        val key = value.key
        // Keys starting with "logoutClear" are kept in a separate store file. "logoutClearToken"
        // reads from name_js_bridge_store_logout_clear and "theme" from name_js_bridge_store.
        // removeStoreValue and setStoreValue use the same rule, and all three must stay in step.
        val sp_file_name = if (key.startsWith("logoutClear")) {
            "name_js_bridge_store_logout_clear"
        } else {
            "name_js_bridge_store"
        }
        handler.complete(StoreHelper.getInstance().getStore(sp_file_name).getString(key) ?: "")
    }

    /**
     * SESSION
     */
    @JavascriptInterface
    fun getUserInfo(params: Any?): Any? {
        // A synchronous call. The raw params are logged before validation, and the result does not
        // affect the lookup.
        Timber.d("getUserInfo params = $params")
        parseBridgeParams(this, params, "getUserInfo", EmptyParams.serializer())
        // Returns the user's map as a JSONObject. When no user exists or the repository throws,
        // the method returns null.
        try {
            val user = userRepo.getUserInfo()
            if (user != null) {
                return JSONObject(GsonUtils.toJson(user))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e)
        }

        return null
    }

    @JavascriptInterface
    fun goBack(params: Any?, handler: CompletionHandler<Any?>) {
        // handler.complete() runs after goBack on the main thread, even when no host is set, so
        // the page always gets a completion.
        MainScope().launch {
            parseBridgeParams(this@AtomeJSBridge, params, "goBack", EmptyParams.serializer())
            bridgeCallBack?.goBack()

            handler.complete()
        }
    }

    @JavascriptInterface
    fun goToAlternativePage(params: Any?, handler: CompletionHandler<Any?>) {
        Timber.d("JSBridge goToAlternativePage")
        // The page is never answered. Only exceptions from the host's goToAlternativePage are
        // caught.
        MainScope().launch {
            parseBridgeParams(this@AtomeJSBridge, params, "goToAlternativePage", EmptyParams.serializer())
            runCatching { bridgeCallBack?.goToAlternativePage() }.onFailure {
                Timber.e(it)
            }
        }
    }

    @JavascriptInterface
    fun gotoKYCPage(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            // Validation only gates the call: the data is read by Gson from the raw params text
            // and not from the validated object.
            parseBridgeParams(
                this,
                params,
                "gotoKYCPage",
                JsonObject.serializer(),
                handleError = { Timber.w("JSBridge gotoKYCPage Warning: value is not a JSONObject") }
            ) ?: return

            val map = Gson().fromJson<HashMap<String, Any>>(
                params.toString(),
                object : TypeToken<HashMap<String, Any>>() {}.type
            )
            // A pageName that is not a string throws ClassCastException, which ends in onFailure
            // with no reply.
            val pageName = map["pageName"] as String?
            val ocrMap = map["OCR"]?.let { JsonUtils.toJson(it) }
            // The "OCR" value is serialized back to JSON and parsed as an OCREntity. If it is
            // missing, the host receives a null entity.
            val ocrEntity = ocrMap?.let {
                JsonUtils.fromJson(
                    it,
                    OCREntity::class.java
                ) as OCREntity?
            }
            Timber.d("JSBridge gotoKYCPage Value: $map")
            bridgeCallBack?.gotoKycPage(pageName, ocrEntity, handler)
        }.onFailure {
            Timber.e(it)
        }
    }

    @JavascriptInterface
    fun gotoPage(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            // A validation failure replies {"code":"GOTO_PAGE_FAILED","message":...} with the
            // localized cannot_process_request text. A valid pageName goes to the host, which
            // answers the page.
            parseBridgeParams(
                this,
                params,
                "gotoPage",
                GotoPageParams.serializer(),
                handleError = {
                    handler.complete(
                        JSONObject(
                            JsonUtils.toJson(
                                mapOf(
                                    "code" to "GOTO_PAGE_FAILED",
                                    "message" to StringUtils.getString(R.string.cannot_process_request)
                                )
                            )
                        )
                    )
                    Timber.w("JSBridge gotoPage Warning: value is not a JSONObject")
                }
            )?.let {
                Timber.d("JSBridge gotoPage pageName: ${it.pageName}")
                bridgeCallBack?.gotoPage(it.pageName, handler)
            }
        }.onFailure {
            Timber.e(it)
        }
    }

    @JavascriptInterface
    fun gotoRetakeOCR(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            // Replies true right after asking the host, whether or not a host exists.
            parseBridgeParams(this, params, "gotoRetakeOCR", EmptyParams.serializer())
            bridgeCallBack?.gotoRetakeOcr()
            handler.complete(true)
        }
    }

    @JavascriptInterface
    fun handleAuditingStatus(params: Any?) {
        runCatching {
            // As in gotoKYCPage, the map passed to the host is parsed from the raw params text,
            // after validation as a JsonObject has succeeded.
            parseBridgeParams(
                this,
                params,
                "handleAuditingStatus",
                JsonObject.serializer(),
                handleError = { Timber.w("JSBridge handleAuditingStatus: value is not a JSONObject") }
            )?.let {
                val map = Gson().fromJson<HashMap<String, Any>>(
                    params.toString(),
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
                Timber.d("JSBridge handleAuditingStatus Value: $map")
                // Without a host, return leaves the whole method; the inline lambdas allow that
                // non-local return.
                bridgeCallBack?.let {
                    it.handleAuditingStatus(map)
                } ?: return
            }
        }.onFailure { Timber.e(it) }
    }

    /**
     * Not exposed to the page. It records a validation failure first in the log and as an
     * ATOME_APP_DEBUG action with rd_action js_bridge_validation_exception, bridge name, code and
     * message, then tells the host. The tracking runs even when no host is set.
     */
    fun reportValidationError(bridgeName: String, error: ValidationError) {
        Timber.e("AtomeJSBridge validation failed for '$bridgeName'. Code: ${error.code}, Message: ${error.message}")
        // 上报JS Bridge验证异常到 App Debug
        AnalyticsTracker.logAction(
            action = ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "rd_action" to "js_bridge_validation_exception",
                "bridgeName" to bridgeName,
                "errorCode" to error.code,
                "message" to error.message
            )
        )
        bridgeCallBack?.onValidationFailed(bridgeName, error.code, error.message)
    }

    @JavascriptInterface
    fun loadCompleted(params: Any?, handler: CompletionHandler<Any?>) {
        // Replies "Completed" before notifying the host, so the page has its answer before the
        // host's load-finished handling runs.
        parseBridgeParams(this, params, "loadCompleted", EmptyParams.serializer())
        handler.complete("Completed")

        bridgeCallBack?.onLoadCompleted()
    }

    @JavascriptInterface
    fun makeCall(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            // ACTION_DIAL only opens the dialer with the number filled in; it never places the
            // call. The intent starts from the top activity in deepLinkScope and does nothing when
            // no activity exists. The page is never answered.
            parseBridgeParams(this, params, "makeCall", MakeCallParams.serializer())?.let { callParams ->
                deepLinkScope.launch {
                    ActivityUtils.getTopActivity()?.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${callParams.phoneNumber}"))
                    )
                }
            }
        }
    }

    @JavascriptInterface
    fun mediaQuery(params: Any?, handler: CompletionHandler<Any?>) {
        // The top activity may be null and is still passed to ScreenInfoHelper. The media query
        // values are replied as a JSONObject.
        parseBridgeParams(this, params, "mediaQuery", EmptyParams.serializer())
        val activity = ActivityUtils.getTopActivity()
        val mediaQueryMap = ScreenInfoHelper.of(activity).getMediaQuery().toMap()
        handler.complete(JSONObject(mediaQueryMap as Map<*, *>))
    }

    @JavascriptInterface
    fun onResult(params: Any?, handler: CompletionHandler<Any?>) {
        // A null params skips everything. After validation the raw params, not the parsed object,
        // go to the host together with the handler.
        runCatching {
            params?.let {
                parseBridgeParams(this, params, "onResult", JsonObject.serializer())?.let {
                    bridgeCallBack?.onResult(params, handler)
                }
            }
        }
    }

    @JavascriptInterface
    fun openKycFlow(params: Any?, handler: CompletionHandler<Any?>) {
        // Invalid params reply false. Valid data goes to the host, which answers through the
        // handler.
        val jsonData = parseBridgeParams(
            bridge = this,
            params = params,
            fromMethod = "openKycFlow",
            schema = KycFlowParams.serializer(),
            handleError = { handler.complete(false) }
        ) ?: return

        Timber.d("JSBridge openKycFlow params: $jsonData")
        // The card and cash flows start here, with the bridge's user repo and enum types; a failed
        // flow fetch answers the page with its code and message. BNPL starts through the payment
        // intent as the home tab's Start does, and closes the page once the flow has opened when the
        // page asks for it. Other business lines go to the host.
        val activity = bridgeCallBack?.getHostActivity() as? FragmentActivity
        if (jsonData.businessLine == "BNPL" && activity != null) {
            activity.lifecycleScope.launch {
                val result = paymentIntent.startKycFlow("", jsonData.entryPoint.orEmpty(), FlowParams(jsonData.redirectUrl, jsonData.entryPoint))
                if ((result as KycFlowResult.Completed).data == true && jsonData.isCloseContainerPage == true) activity.finish()
            }
            return
        }
        if ((jsonData.businessLine == "CARD" || jsonData.businessLine == "CASH") && activity != null) {
            activity.lifecycleScope.launch {
                CardKycProcessJumpHandler(
                    activity, userRepo, jsonData.applyId, jsonData.redirectUrl, jsonData.referenceId,
                    jsonData.businessLine, enumTypesHelper, jsonData.entryPoint,
                ).start { code, message -> handler.complete(JSONObject(mapOf("code" to code, "message" to message))) }
            }
            return
        }
        bridgeCallBack?.openKycFlow(jsonData, handler)
    }

    @JavascriptInterface
    fun openLink(params: Any?, handler: CompletionHandler<Any?>) {
        // handler.complete() is called on both paths. On success it is called right after the deep
        // link is launched on GlobalScope, so the page is answered before the link has been
        // handled.
        val result = parseBridgeParams(this, params, "openLink", OpenLinkParams.serializer())
        if (result == null) {
            handler.complete()
            return
        }
        val url = result.url
        GlobalScope.launch(Dispatchers.IO) {
            deepLinkHandler.handleDeepLink(url)
            // The page closes only for an explicit true, and only after handleDeepLink has
            // returned.
            if (result.closeCurrentPage == true) {
                bridgeCallBack?.finishPage()
            }
        }
        handler.complete()
    }

    /**
     * 目前只处理读取合同
     */
    @JavascriptInterface
    fun openRouter(params: Any?, handler: CompletionHandler<Any?>) {
        // Only RouterPath.ReadContract is handled. Missing params, no activity, or an activity
        // that is not a FragmentActivity all return without answering the page.
        runCatching {
            val data = parseBridgeParams(this, params, "openRouter", OpenRouterParams.serializer()) ?: return
            when (data.path) {
                RouterPath.ReadContract -> {
                    val routerParams = data.params ?: return
                    // The host's activity is preferred and the top activity is the fallback. A
                    // FragmentActivity is needed because ContractReader runs in its
                    // lifecycleScope.
                    val activity = bridgeCallBack?.getHostActivity() ?: ActivityUtils.getTopActivity() ?: return
                    if (activity !is FragmentActivity) return
                    activity.lifecycleScope.launchWhenStarted {
                        ContractReader.read(activity, routerParams, handler)
                    }
                }
            }
        }
    }

    /**
     * 弹出或收起键盘
     */
    @JavascriptInterface
    fun popUpKeyboard(params: Any?) {
        // An absent show value counts as true and takes the first branch. Only an explicit false
        // uses the branch that is given the top activity.
        val data = parseBridgeParams(
            this,
            params,
            "popUpKeyboard",
            PopUpKeyboardParams.serializer(),
            handleError = { Timber.w("JSBridge popUpKeyboard Warning: value is not a JSONObject") }
        ) ?: return
        Timber.d("JSBridge refer Value: $data")
        try {
            if (data.show ?: true) {
                KeyboardUtils.showSoftInput()
            } else {
                KeyboardUtils.hideSoftInput(ActivityUtils.getTopActivity())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e.message)
        }
    }

    /**
     * No validation and no handler: the raw args go to the host, and the synchronous result is
     * always null.
     */
    @JavascriptInterface
    fun popupAutoFill(args: Any): Any? {
        bridgeCallBack?.popupAutoFill(args)
        return null
    }

    @JavascriptInterface
    fun processActionForm(params: Any?, handler: CompletionHandler<Any?>) {
        // The same errorMap is the reply for invalid params and for any exception thrown while
        // handing off to the host.
        val errorMap = mapOf(
            "internalCode" to "unknown",
            "message" to "bridge data is not allowed",
            "errorDesc" to "bridge data is not allowed"
        )

        runCatching {
            val data = parseBridgeParams(
                this,
                params,
                "processActionForm",
                schema = JsonObject.serializer(),
                handleError = { handler.complete(errorMap) }
            ) ?: return

            // The host receives a result lambda that wraps its map in a JSONObject for the page,
            // and a lambda that converts the validated data into Map<String, Any>. That conversion
            // runs only when the host calls the second lambda.
            bridgeCallBack?.processActionForm({ handler.complete(JSONObject(it)) }) {
                GsonUtils.fromJson<Map<String, Any>>(
                    data.toString(),
                    object : TypeToken<Map<String, Any>>() {}.type
                )
            }
        }.onFailure {
            handler.complete(errorMap)
            it.printStackTrace()
        }
    }

    @JavascriptInterface
    fun proxyRequest(params: Any?, handler: CompletionHandler<Any?>) {
        // This Gson uses ToNumberPolicy.LONG_OR_DOUBLE, so {"timeout":3000} yields 3000L instead
        // of the 3000.0 that the default Gson in the other methods produces. Invalid params get no
        // reply.
        parseBridgeParams(this, params, "proxyRequest", JsonObject.serializer())?.let {
            val proxyRequestMap =
                GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson<HashMap<String, Any>>(
                        it.toString(),
                        object : TypeToken<HashMap<String, Any?>>() {}.type
                    )
            Timber.d("JSBridge proxyRequest Value: $proxyRequestMap")
            bridgeCallBack?.proxyRequest(proxyRequestMap, handler)
        }
    }

    @JavascriptInterface
    fun readContacts(params: Any?, handler: CompletionHandler<Any?>) {
        runCatching {
            // The parse result is discarded, and the host always receives the handler to answer
            // with the contacts result.
            parseBridgeParams(this, params, "readContacts", EmptyParams.serializer())
            bridgeCallBack?.readContacts(handler)
        }
    }

    /**
     * SET_GET_REMOVE_STORE_VALUE2
     */
    @JavascriptInterface
    fun removeStoreValue(params: Any?, handler: CompletionHandler<Any?>) {
        // Invalid params reply false. Otherwise the key is removed from the file chosen by the
        // same "logoutClear" prefix rule as getStoreValue, and the reply is true.
        val value = parseBridgeParams(
            this,
            params,
            "removeStoreValue",
            RemoveStoreValueParams.serializer(),
            handleError = { handler.complete(false) }
        )
            ?: return
        Timber.d("JSBridge removeStoreValue Value: $value")
        val key = value.key
        val sp_file_name = if (key.startsWith("logoutClear")) {
            "name_js_bridge_store_logout_clear"
        } else {
            "name_js_bridge_store"
        }
        StoreHelper.getInstance().getStore(sp_file_name).remove(key)
        handler.complete(true)
    }

    /**
     * 请求权限
     */
    @JavascriptInterface
    fun requestPermission(params: Any?, handler: CompletionHandler<Any?>) {
        // Replies {"status": ...} from the host's callback, and null on invalid params or an
        // exception. Without a host, nothing is replied.
        runCatching {
            val data = parseBridgeParams(
                this,
                params,
                "requestPermission",
                RequestPermissionParams.serializer(),
                handleError = { handler.complete(null) }
            ) ?: return
            Timber.d("JSBridge requestPermission params: $data")

            val requestPermission = data.permission
            // mutuallyExclusiveError and autoNavigateToSettings default to true when absent. The
            // latter is inverted below, so autoNavigateToSettings false becomes
            // disableAutoNavigateToSettings true.
            val mutuallyExclusiveError = data.mutuallyExclusiveError ?: true
            val disabledToastHintText = data.disabledToastHint
            val enabledToastHintText = data.enabledToastHint
            val autoNavigateToSettings = data.autoNavigateToSettings ?: true
            val trackCode = data.trackCode

            bridgeCallBack?.requestPermission(
                requestPermission, mutuallyExclusiveError, disabledToastHintText, enabledToastHintText,
                disableAutoNavigateToSettings = !autoNavigateToSettings, trackCode = trackCode
            ) { status: PermissionStatus ->
                handler.complete(JSONObject(mapOf("status" to status.status)))
            }
        }.onFailure {
            it.printStackTrace()
            handler.complete(null)
        }
    }

    @JavascriptInterface
    fun requestPermissionList(params: Any?, handler: CompletionHandler<Any?>) {
        // The host reports a map of permission to status. A null map is sent as an empty object.
        runCatching {
            val data = parseBridgeParams(
                this,
                params,
                "requestPermissionList",
                RequestPermissionListParams.serializer(),
                handleError = { handler.complete(null) }
            ) ?: return
            Timber.d("JSBridge requestPermission params: $data")

            bridgeCallBack?.requestPermissionList(data) { mapStatus: Map<String, String>? ->
                handler.complete(JSONObject(mapStatus ?: mapOf<String, String>()))
            }
        }.onFailure {
            it.printStackTrace()
            handler.complete(null)
        }
    }

    /**
     * SAVE_IMAGE
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun saveImage(params: Any?, handler: CompletionHandler<Any?>) {
        // Three failure replies: ARGS_INVALID for params that fail the schema, SAVING_FAILED when
        // no host is set, ARGS_INVALID again for any empty field. An exception while handing off
        // also gives SAVING_FAILED.
        val data = parseBridgeParams(
            this,
            params,
            "saveImage",
            SaveImageParams.serializer(),
            handleError = {
                handler.complete(
                    JSONObject().apply {
                        put("success", false)
                        put("errorCode", "ARGS_INVALID")
                    }
                )
            }
        ) ?: return

        val callBack = bridgeCallBack
        if (callBack == null) {
            handler.complete(
                JSONObject().apply {
                    put("success", false)
                    put("errorCode", "SAVING_FAILED")
                }
            )
            return
        }
        val fileName = data.fileName
        val imageData = data.imageData
        val contentType = data.contentType
        if (fileName.isEmpty() || imageData.isEmpty() || contentType.isEmpty()) {
            handler.complete(
                JSONObject().apply {
                    put("success", false)
                    put("errorCode", "ARGS_INVALID")
                }
            )
            return
        }

        // If imageData contains contentType, the contentType is stripped only when it is at the
        // very start. "image/pngABC" with contentType "image/png" becomes "ABC", and data where
        // the type appears further in is passed unchanged.
        runCatching {
            // Deal with data uri scheme
            val savingFilePath = if (imageData.contains(contentType)) {
                imageData.removePrefix(contentType)
            } else {
                imageData
            }
            // The host's save result is forwarded to the page without change.
            callBack.saveImage(fileName, savingFilePath, contentType) {
                handler.complete(it)
            }
        }.onFailure {
            Timber.e(it)
            handler.complete(
                JSONObject().apply {
                    put("success", false)
                    put("errorCode", "SAVING_FAILED")
                }
            )
        }
    }

    /**
     * 上报埋点事件
     */
    @JavascriptInterface
    fun sendEventTrack(params: Any?, handler: CompletionHandler<Any?>) {
        // Accepts either a Base64 (NO_WRAP) protobuf EventPackage, which is tracked event by
        // event, or a single JSON event built into a protobuf Event here. With neither, the reply
        // is false.
        runCatching {
            val data = parseBridgeParams(
                this,
                params,
                "sendEventTrack",
                SendEventTrackParams.serializer(),
                handleError = { handler.complete(false) }
            ) ?: return
            Timber.d("JSBridge sendEventTrack params: $data")

            val needParsePackage = data.needParsePackage ?: false
            if (data.eventPackage != null) {
                val eventPackage = EventOuterClass.EventPackage.parseFrom(
                    Base64.decode(
                        data.eventPackage,
                        Base64.NO_WRAP
                    )
                )

                // Every event in the package is tracked with the app version and project name from
                // the package's own device block.
                for (event in eventPackage.eventsList) {
                    EventTracker.getInstance().uploadEvent(
                        event,
                        needParsePackage,
                        eventPackage.device.appVersion,
                        eventPackage.device.projectName
                    )
                }
                handler.complete(true)
            } else if (data.event != null) {
                // The event goes through Gson into a HashMap, so every JSON number becomes a
                // Double, for example 1582 becomes 1582.0.
                val json = data.event.toString()
                // [1582.0,1.0] 类型在hashMap中转成Double
                val hashMap: HashMap<String, Any>? = Gson().fromJson(
                    json,
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
                val builder = EventOuterClass.Event.newBuilder()
                // The pattern matches digits, a dot, then digits. A Double such as 1582.0 matches
                // and becomes 1582. A string "1582" or a value such as 1.0E10 does not match and
                // leaves the field unset.
                val pattern = Regex("\\d+[.]\\d+")
                hashMap?.let {
                    val action = it["action"]
                    // 数值在 hashMap 中是 Double，需转成整数
                    if (action != null && pattern.matches(action.toString())) {
                        builder.setActionValue(action.toString().toDouble().toInt())
                    }
                    // Extra entries are stringified, so 3 becomes "3.0" and nested maps become
                    // their toString text.
                    val extraMap = it["extra"]
                    if (extraMap != null && extraMap is Map<*, *>) {
                        extraMap.entries.forEach { item ->
                            builder.putExtra(item.key.toString(), item.value.toString())
                        }
                    }
                    // to
                    val toPageMap = it["target"]
                    if (toPageMap != null && toPageMap is Map<*, *>) {
                        val pageBuilder = EventOuterClass.Page.newBuilder()
                        val toPageName = toPageMap["pageName"]
                        if (pattern.matches(toPageName.toString())) {
                            pageBuilder.setPageNameValue(toPageName.toString().toDouble().toInt())
                        }
                        val paramMap = toPageMap["param"]
                        if (paramMap != null && paramMap is Map<*, *>) {
                            paramMap.entries.forEach { item ->
                                pageBuilder.putParams(
                                    item.key.toString(),
                                    item.value.toString()
                                )
                            }
                        }
                        builder.setTarget(pageBuilder)
                    }
                    // from
                    val fromPageMap = it["location"]
                    if (fromPageMap != null && fromPageMap is Map<*, *>) {
                        val pageBuilder = EventOuterClass.Page.newBuilder()
                        val fromPageName = fromPageMap["pageName"]
                        if (pattern.matches(fromPageName.toString())) {
                            pageBuilder.setPageNameValue(fromPageName.toString().toDouble().toInt())
                        }
                        val paramMap = fromPageMap["param"]
                        if (paramMap != null && paramMap is Map<*, *>) {
                            paramMap.entries.forEach { item ->
                                pageBuilder.putParams(
                                    item.key.toString(),
                                    item.value.toString()
                                )
                            }
                        }
                        builder.setLocation(pageBuilder)
                    }
                    // status
                    val statusMap = it["status"]
                    // A missing "message" or "stateCode" is stored as the text "null", because the
                    // lookup result is turned into a string.
                    if (statusMap != null && statusMap is Map<*, *>) {
                        val statusBuilder = EventOuterClass.StatusMessage.newBuilder()
                        val status = statusMap["status"]
                        if (pattern.matches(status.toString())) {
                            statusBuilder.setStatusValue(status.toString().toDouble().toInt())
                        }
                        statusBuilder.errorMessage = statusMap["message"].toString()
                        statusBuilder.errorCode = statusMap["stateCode"].toString()
                        builder.setStatus(statusBuilder)
                    }
                    var appVersion: String? = null
                    var projectName: String? = null
                    // Version and project come from the optional device object. Missing keys also
                    // become the text "null".
                    data.device?.let { device ->
                        val deviceJson = device.toString()
                        val deviceHashMap: HashMap<String, Any>? = Gson().fromJson(
                            deviceJson,
                            object : TypeToken<HashMap<String, Any>>() {}.type
                        )
                        if (deviceHashMap != null) {
                            appVersion = deviceHashMap["appVersion"].toString()
                            projectName = deviceHashMap["projectName"].toString()
                        }
                    }
                    // The timestamp is the device clock at tracking time, not a value from the
                    // page.
                    builder.timestamp = System.currentTimeMillis()
                    EventTracker.getInstance().uploadEvent(
                        builder.build(),
                        needParsePackage,
                        appVersion,
                        projectName
                    )
                    // true is replied only when Gson produced a map. If the event text parses to
                    // null, no reply is sent.
                    handler.complete(true)
                }
            } else {
                handler.complete(false)
            }
        }.onFailure {
            // Only protobuf parse errors are tracked as redirect_web_event and recorded with the
            // mobile service. Every failure replies false.
            if (it is InvalidProtocolBufferException) {
                AnalyticsTracker.logAction(
                    action = ActionOuterClass.Action.ATOME_APP_DEBUG,
                    params = mapOf(
                        "type" to "redirect_web_event",
                        "errorMessage" to it.message
                    )
                )
                iMobileService.reportException(it)
            }
            handler.complete(false)
        }
    }

    /**
     * 上报日志
     */
    @JavascriptInterface
    fun sendLog(params: Any?, handler: CompletionHandler<Any?>) {
        // The validated object is parsed into a LogsEntity, and its logs and device are passed to
        // LogsUploader. Invalid params or any exception reply false.
        runCatching {
            parseBridgeParams(
                this,
                params,
                "sendLog",
                JsonObject.serializer(),
                handleError = { handler.complete(false) }
            )?.let {
                val logsEntity =
                    GsonUtils.getGson().fromJson<LogsEntity>(
                        it.toString(),
                        object : TypeToken<LogsEntity?>() {}.type
                    )
                LogsUploader.upload(logsEntity.logs, logsEntity.device)
                handler.complete(true)
            }
        }.onFailure {
            handler.complete(false)
        }
    }

    @JavascriptInterface
    fun setBackHook(params: Any?, handler: CompletionHandler<Any?>) {
        // handler.complete() is called on both paths. The host is told to enable or disable its
        // back hook only for valid params.
        val backHookResult = parseBridgeParams(this, params, "setBackHook", BackHookParams.serializer())
        if (backHookResult == null) {
            handler.complete()
            return
        }
        bridgeCallBack?.setBackHook(backHookResult.enabled)
        handler.complete()
    }

    /**
     * SET_LIGHT_STATUS_BAR
     */
    @JavascriptInterface
    fun setLightStatusBar(params: Any?, handler: CompletionHandler<Any?>) {
        // return@launch ends the coroutine on invalid params, after false has been replied. The
        // inner launch queues the status bar change as a separate main-thread task, so true
        // reaches the page before the change is applied.
        MainScope().launch {
            runCatching {
                val data = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "setLightStatusBar",
                    LightStatusBarParams.serializer(),
                    handleError = { handler.complete(false) }
                ) ?: return@launch
                Timber.d("JSBridge refer Value: $data")

                MainScope().launch {
                    bridgeCallBack?.setLightStatusBar(data)
                }
                handler.complete(true)
            }
        }
    }

    /**
     * SET_TOP_NAV_VISIBLE
     */
    @JavascriptInterface
    fun setNavigationBarVisible(params: Any?, handler: CompletionHandler<Any?>) {

        // On the main thread, the host toggles the navigation bar and true is replied. An
        // exception after validation leaves the page without a reply.
        MainScope().launch {
            runCatching {
                val data = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "setNavigationBarVisible",
                    NavigationBarVisibleParams.serializer(),
                    handleError = { handler.complete(false) }
                ) ?: return@launch
                Timber.d("JSBridge refer Value: $data")
                val visible = data.visible
                bridgeCallBack?.setNavigationBarVisible(visible)
                handler.complete(true)
            }
        }
    }

    /**
     * SET_GET_REMOVE_STORE_VALUE3
     */
    @JavascriptInterface
    fun setStoreValue(params: Any?, handler: CompletionHandler<Any?>) {
        // Invalid params reply false. Otherwise the reply is the store's putString result, with
        // the same "logoutClear" file routing as getStoreValue.
        val value = parseBridgeParams(
            this,
            params,
            "setStoreValue",
            SetStoreValueParams.serializer(),
            handleError = { handler.complete(false) }
        )
            ?: return
        Timber.d("JSBridge setStoreValue Value: $value")
        val key = value.key
        val data = value.value
        val sp_file_name = if (key.startsWith("logoutClear")) {
            "name_js_bridge_store_logout_clear"
        } else {
            "name_js_bridge_store"
        }
        handler.complete(StoreHelper.getInstance().getStore(sp_file_name).putString(key, data))
    }

    /**
     * 设置底部导航栏通知状态
     */
    @JavascriptInterface
    fun setTabbarNotificationState(params: Any?) {
        // tabName and showNotification go to the host as they are. No reply is possible, because
        // the method has no handler.
        runCatching {
            parseBridgeParams(
                bridge = this,
                params = params,
                fromMethod = "setTabbarNotificationState",
                schema = TabbarNotificationStateParams.serializer(),
                handleError = { Timber.w("JSBridge setTabbarNotificationState Warning: value is not a JSONObject") }
            )?.let {
                Timber.d("JSBridge setTabbarNotificationState Value: $it")
                bridgeCallBack?.setTabbarNotificationState(it.tabName, it.showNotification)
            }
        }.onFailure { Timber.e(it) }
    }

    /**
     * 分享接口
     */
    @JavascriptInterface
    fun share(params: Any?, handler: CompletionHandler<Any?>) {
        // handler.complete() is called on every path, including when no share is started.
        val data = parseBridgeParams(
            this,
            params,
            "share",
            ShareParams.serializer()
        )
        if (data == null) {
            handler.complete()
            return
        }
        Timber.d("JSBridge share Value: $data")

        // Only non-blank keys with JSON string values are kept. {"a":"x","b":1,"":"y"} becomes
        // {a=x}, because 1 is not a string primitive.
        val trackParams = data.trackParams?.mapNotNull { (key, value) ->
            val primitiveValue = (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            key.takeUnless { it.isBlank() }?.let {
                primitiveValue?.let { value ->
                    it to value
                }
            }
        }?.toMap() ?: emptyMap()
        // Customization is read from the raw params, and only when they arrive as an org.json
        // JSONObject.
        val customizeParams = (params as? JSONObject)?.let { ShareCustomizeParams.fromJson(it) }
        // The remote channel list is used only in the "Branch A" variant of the "Share_Channel"
        // A/B test. Otherwise null goes to the helper, which also gets a lambda that loads the
        // local channels.
        val shareChannels = if (globalConfigUtil.isBranch("Share_Channel", "Branch A", false)) {
            globalConfigUtil.getGlobalConfig()?.shareChannelList
        } else {
            null
        }
        val config = ShareChannelHelper.buildShareConfig(
            shareChannels,
            { loadLocalShareChannels(AppContainer.getInstance().getFeatureConfig()) },
            data.text.orEmpty(),
            data.url,
            data.title,
            buildShareImageUri(data.shareImage ?: false, data.shareImageUuid ?: ""),
            trackParams
        )
        // With no channels from either source, only a warning is logged and nothing is shared.
        when {
            config.channels.isEmpty() ->
                Timber.w("JSBridge share Warning: Both remote and local shareChannelList have no text_link channels")

            else ->
                bridgeCallBack?.share(config, customizeParams)
        }
        handler.complete()
    }

    /**
     * Returns null when sharing without an image, when the uuid is empty, when the host has no
     * file for it, or when FileProvider rejects the file. The authority must match the app's
     * declared "<package>.fileprovider".
     */
    private fun buildShareImageUri(isImage: Boolean, uuid: String): Uri? {
        if (!isImage || uuid.isEmpty()) return null
        val file = bridgeCallBack?.getShareImageFile(uuid) ?: run {
            Timber.w("JSBridge share Warning: no assembled share image for uuid=$uuid")
            return null
        }

        return try {
            val context = Utils.getApp()
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Timber.d(e, "JSBridge share Error: failed to build share image uri for uuid=$uuid")
            null
        }
    }

    /**
     * 显示  loading 效果
     */
    @JavascriptInterface
    fun showLoading(params: Any?, handler: CompletionHandler<Any?>) {
        // A null params skips the call. After validation against LoadingParams, the raw params,
        // not the parsed object, go to the host.
        runCatching {
            params?.let {
                parseBridgeParams(this, params, "showLoading", LoadingParams.serializer())?.let {
                    bridgeCallBack?.showLoading(params)
                }
            }
        }
    }

    /**
     * 显示alert
     */
    @JavascriptInterface
    open fun showAlert(params: Any?, handler: CompletionHandler<Any?>) {
        // open so subclasses can change alert handling. The validated AlertParams reach the host
        // on the main thread, and the page is never answered.
        MainScope().launch {
            runCatching {
                parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "showAlert",
                    AlertParams.serializer(),
                    handleError = { Timber.w("JSBridge showAlert Warning: value is not a JSONObject") }
                )?.let {
                    Timber.d("JSBridge--showAlert: $it")
                    bridgeCallBack?.showAlert(it)
                }
            }
        }
    }

    @JavascriptInterface
    fun showAvailableCampaign(params: Any?, handler: CompletionHandler<Any?>) {
        // location is a string or null. conditions keeps only primitive items as text, so
        // ["a",1,{}] becomes ["a","1"]. A missing array gives an empty list.
        parseBridgeParams(this, params, "showAvailableCampaign", JsonObject.serializer())?.let {
            bridgeCallBack?.showAvailableCampaign(
                CampaignRequest(
                    (it["location"] as? JsonPrimitive)?.contentOrNull,
                    (it["conditions"] as? JsonArray)?.mapNotNull { item ->
                        (item as? JsonPrimitive)?.contentOrNull
                    } ?: emptyList(),
                ),
                handler
            )
        }
    }

    /**
     * GRADING
     */
    @JavascriptInterface
    fun showGradingDialog(params: Any?, handler: CompletionHandler<Any?>) {
        // The parse result is discarded, and the grading dialog is requested whatever the params.
        parseBridgeParams(this, params, "showGradingDialog", EmptyParams.serializer())
        bridgeCallBack?.showGradingDialog()
        handler.complete()
    }

    /**
     * 显示选择器
     */
    @JavascriptInterface
    fun showPicker(params: Any?, handler: CompletionHandler<Any?>) {
        // The picker model is read by Gson from the raw params text once validation as a
        // JsonObject has passed. The page is never answered.
        runCatching {
            parseBridgeParams(
                this,
                params,
                "showPicker",
                JsonObject.serializer(),
                handleError = { Timber.w("JSBridge showPicker Warning: value is not a JSONObject") }
            )?.let {
                val picker = Gson().fromJson<OfflineTimePicker>(
                    params.toString(),
                    object : TypeToken<OfflineTimePicker>() {}.type
                )
                Timber.d("JSBridge--showPicker: $picker")
                bridgeCallBack?.showPicker(picker)
            }
        }
    }

    @JavascriptInterface
    fun showToast(params: Any?, handler: CompletionHandler<Any?>) {
        // The toast shows the message with its type mapped by toToastType. handler.complete() runs
        // after the block on every path, including after an exception.
        runCatching {
            Timber.d("JSBridge--showToast: $params")
            parseBridgeParams(
                this,
                params,
                "showToast",
                ToastParams.serializer(),
                handleError = { Timber.w("JSBridge showToast Warning: value is not a JSONObject") }
            )
                ?.let { toastModel ->
                    ToastUtils.show(toastModel.message, toastModel.type.toToastType())
                }
        }.onFailure {
            Timber.d("JSBridge--showToast error: $it")
        }
        handler.complete()
    }

    @JavascriptInterface
    fun startKYCProcess(params: Any?, handler: CompletionHandler<Any?>) {
        // kycFlow is accepted only as a JSON object and passed on as its text. redirectUrl and
        // kycResultCallback must be primitives, or they become null. Invalid params and exceptions
        // reply null.
        MainScope().launch {
            runCatching {
                val data = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "startKYCProcess",
                    JsonObject.serializer(),
                    handleError = { handler.complete(null) }
                ) ?: return@launch
                val kycFlowJson = (data["kycFlow"] as? JsonObject)?.toString()
                val redirectUrl = (data["redirectUrl"] as? JsonPrimitive)?.contentOrNull
                val kycResultCallback = (data["kycResultCallback"] as? JsonPrimitive)?.contentOrNull
                Timber.d("JSBridge startKYCProcess kycFlowJson:$kycFlowJson redirectUrl:$redirectUrl kycResultCallback $kycResultCallback")

                bridgeCallBack?.startKycProcess(
                    kycFlowJson,
                    redirectUrl,
                    kycResultCallback,
                    handler,
                )
            }.onFailure { handler.complete(null) }
        }
    }

    @JavascriptInterface
    fun submitAddressResult(params: Any?, handler: CompletionHandler<Any?>) {
        // The validated object is parsed by Gson into a HashMap for MethodEvent, and then the page
        // gets completion. An exception after validation leaves it without one.
        runCatching {
            parseBridgeParams(
                this,
                params,
                "submitAddressResult",
                JsonObject.serializer(),
                handleError = { handler.complete() }
            )?.let {
                Timber.d("JSBridge submitAddressResult params:$it")
                val paramsMap = GsonUtils.fromJson<HashMap<String, Any>>(
                    it.toString(),
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
                MethodEvent.notifyAddressChanged(paramsMap)
                handler.complete()
            }
        }
    }

    @JavascriptInterface
    fun submitKYCModuleError(params: Any?, handler: CompletionHandler<Any?>) {
        // On success the page is never answered; only invalid params reply false. The error model
        // is read by Gson from the raw params text.
        MainScope().launch {
            runCatching {
                parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "submitKYCModuleError",
                    JsonObject.serializer(),
                    handleError = { handler.complete(false) }
                ) ?: return@launch
                val offlineKycSubmitError = Gson().fromJson<OfflineKycSubmitError>(
                    params.toString(),
                    object : TypeToken<OfflineKycSubmitError>() {}.type
                )
                Timber.d("JSBridge--submitKYCModuleError: $offlineKycSubmitError")
                bridgeCallBack?.submitKycModuleError(offlineKycSubmitError)
            }
        }
    }

    @JavascriptInterface
    fun submitKYCModuleSuccess(params: Any?, handler: CompletionHandler<Any?>) {
        // Mirrors submitKYCModuleError with the success model: false only on invalid params, no
        // reply after the host has been notified.
        MainScope().launch {
            runCatching {
                parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "submitKYCModuleSuccess",
                    JsonObject.serializer(),
                    handleError = { handler.complete(false) }
                ) ?: return@launch
                val offlineKycSubmitResult = Gson().fromJson<OfflineKycSubmitResult>(
                    params.toString(),
                    object : TypeToken<OfflineKycSubmitResult>() {}.type
                )
                Timber.d("JSBridge--submitModuleFinish: $offlineKycSubmitResult")
                bridgeCallBack?.submitKycModuleSuccess(offlineKycSubmitResult)
            }
        }
    }

    /**
     * 切换底部导航的火箭图标
     */
    @JavascriptInterface
    fun switchTabIconToRocket(params: Any?) {
        // tabName and showRocket go to the host unchanged. Failures are passed to the catch block,
        // and there is no reply channel.
        runCatching {
            parseBridgeParams(
                this,
                params,
                "switchTabIconToRocket",
                SwitchTabIconParams.serializer(),
                handleError = { Timber.w("JSBridge switchTabIconToRocket Warning: value is not a JSONObject") }
            )?.let {
                Timber.d("JSBridge switchTabIconToRocket Value: $it")
                bridgeCallBack?.switchTabIconToRocket(it.tabName, it.showRocket)
            }
        }.onFailure { Timber.e(it) }
    }

    @JavascriptInterface
    fun termsResult(params: Any?) {
        // No validation. Only a Boolean true counts as accepted, so the string "true" or the
        // number 1 are passed to the host as false.
        try {
            bridgeCallBack?.termsResult(params == true)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Appsflyer 埋点事件上报
     */
    @JavascriptInterface
    fun trackAppsflyerEvent(params: Any?) {
        try {
            // Details are optional. A missing object becomes an empty map, and the values are
            // Gson's default types, with numbers as Double.
            val args = parseBridgeParams(this, params, "trackAppsflyerEvent", AppsflyerEventParams.serializer()) ?: return
            val eventName = args.eventName
            val details = args.details?.let { detailsElement ->
                Gson().fromJson<Map<String, Any>>(
                    detailsElement.toString(),
                    object : TypeToken<Map<String, Any>>() {}.type
                )
            } ?: emptyMap()
            Timber.d("trackAppsflyerEvent: eventName = $eventName, params = $details")
            bridgeCallBack?.trackAppsflyerEvent(eventName, details)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * 打点SDK的事件上报
     */
    @JavascriptInterface
    fun trackMoEngageEvent(params: Any?, handler: CompletionHandler<Any?>) {
        // The page is answered only on failure: with the validation code and message, or with a
        // warning for an empty event name. A tracked event sends no reply.
        runCatching {
            val data = parseBridgeParams(
                bridge = this,
                params = params,
                fromMethod = "trackMoEngageEvent",
                schema = MoEngageEventParams.serializer(),
                handleError = { error ->
                    handler.complete("JSBridge trackMoEngageEvent Validation Failed: ${error.code}: ${error.message}")
                }
            ) ?: return
            val eventName = data.eventName
            val properties = Gson().fromJson<Map<String, Any>>(
                data.properties.toString(),
                object : TypeToken<Map<String, Any>>() {}.type
            )
            Timber.w("JSBridge trackMoEngageEvent eventName: $eventName properties: $properties")
            // The properties are already parsed and logged before this check, so an empty name
            // still costs that work before the method returns.
            if (eventName.isEmpty()) {
                handler.complete("JSBridge trackMoEngageEvent Warning: eventName is null")
                return
            }
            moEngageManager.trackEvent(eventName, properties)
        }.onFailure { Timber.e(it) }
    }

    @JavascriptInterface
    fun trackingEvent(params: Any?, handler: CompletionHandler<Any?>) {
        // Invalid params get no reply. The validated object becomes a HashMap through default
        // Gson, and the host answers the page.
        parseBridgeParams(this, params, "trackingEvent", JsonObject.serializer())?.let {
            val trackMap =
                Gson().fromJson<HashMap<String, Any>>(
                    it.toString(),
                    object : TypeToken<HashMap<String, Any?>>() {}.type
                )
            Timber.d("JSBridge trackingEvent Value: $trackMap")
            bridgeCallBack?.trackingEvent(trackMap, handler)
        }
    }

    @JavascriptInterface
    fun transferFile(params: Any?, handler: CompletionHandler<Any?>) {
        // Only a synchronous exception from the host is turned into a null reply. Otherwise the
        // host's result goes to the page through the callback.
        val data = parseBridgeParams(
            this,
            params,
            "transferFile",
            TransferFileParams.serializer(),
            handleError = { handler.complete(null) }
        ) ?: return
        try {
            bridgeCallBack?.transferFile(data) { handler.complete(it) }
        } catch (e: Exception) {
            handler.complete(null)
            Timber.e(e)
        }
    }

    @JavascriptInterface
    fun transferFileToDisk(params: Any?, handler: CompletionHandler<Any?>) {
        val data = parseBridgeParams(
            this,
            params,
            "transferFileToDisk",
            TransferFileToDiskParams.serializer(),
            handleError = { handler.complete(null) }
        ) ?: return
        // Without a host the reply is null. Otherwise the host's transfer result is forwarded.
        val callBack = bridgeCallBack
        if (callBack == null) {
            handler.complete(null)
            return
        }
        callBack.transferFileToDisk(data) { handler.complete(it) }
    }

    @JavascriptInterface
    fun triggerEvent(params: Any?) {
        runCatching {
            parseBridgeParams(
                this,
                params,
                "triggerEvent",
                TriggerEventParams.serializer()
            )?.let {
                // Only TriggerEventType.SmsCollect is handled. It starts device info collection
                // with the SMS collect type in GlobalScope, so it is not tied to the page's
                // lifetime.
                when (it.type) {
                    TriggerEventType.SmsCollect -> {
                        GlobalScope.launch(Dispatchers.IO) {
                            deviceInfoService.collectDeviceInfo(
                                DeviceInfoService.getSmsCollectType()
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 触发IVS任务
     */
    @JavascriptInterface
    fun triggerIVS(params: Any?, handler: CompletionHandler<Any?>) {
        // Runs on the main thread. Invalid params and exceptions reply null, and a valid request
        // goes to the host with the handler.
        MainScope().launch {
            runCatching {
                val data = parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "triggerIVS",
                    JsonObject.serializer(),
                    handleError = { handler.complete(null) }
                ) ?: return@launch
                val extraJson = (data["extra"] as? JsonObject)?.toString()
                val taskPath = (data["taskPath"] as? JsonPrimitive)?.contentOrNull
                // showToastAfterVerify defaults to true when it is missing or is not a boolean
                // primitive.
                val showToastAfterVerify = (data["showToastAfterVerify"] as? JsonPrimitive)?.booleanOrNull ?: true
                val mobileNumber = (data["mobileNumber"] as? JsonPrimitive)?.contentOrNull
                Timber.w("JSBridge triggerIVS showToastAfterVerify = $showToastAfterVerify, extraJson:$extraJson, taskPath:$taskPath")

                // The extras Bundle carries showVerifySuccessToast, user_id and
                // originMobileNumber. For a guest user both identity values are null, even when
                // the page sent a mobile number.
                bridgeCallBack?.triggerIvs(
                    extraJson,
                    taskPath,
                    bundleOf(
                        "showVerifySuccessToast" to showToastAfterVerify,
                        "user_id" to if (!userRepo.isLoggedIn()) {
                            // 未登录时不传用户信息
                            null
                        } else {
                            UserCache.getInstance().currentUserId()
                        },
                        "originMobileNumber" to if (!userRepo.isLoggedIn()) {
                            null
                        } else {
                            mobileNumber
                        }
                    ),
                    handler
                )
            }.onFailure { handler.complete(null) }
        }
    }

    /**
     * 更新 ChatBot 样式
     */
    @JavascriptInterface
    fun updateChatBotStyle(params: Any?) {
        // The validated ChatBotUiStyle goes straight to the host. There is no reply channel, and
        // exceptions are only passed to the catch block.
        runCatching {
            parseBridgeParams(
                bridge = this,
                params = params,
                fromMethod = "updateChatBotStyle",
                schema = ChatBotUiStyle.serializer(),
                handleError = { Timber.w("JSBridge updateChatBotStyle Warning: value is not a JSONObject") }
            )?.let {
                Timber.d("JSBridge updateChatBotStyle Value: $it")
                bridgeCallBack?.updateChatBotStyle(it)
            }
        }.onFailure { Timber.e(it) }
    }

    /*
     * {
     * "showTopProgress": 0 | 1
     * "showNavigationBar": 0 | 1
     * }
     */
    @JavascriptInterface
    fun updateKYCUI(params: Any?, handler: CompletionHandler<Any?>) {
        MainScope().launch {
            runCatching {
                parseBridgeParams(
                    this@AtomeJSBridge,
                    params,
                    "updateKYCUI",
                    JsonObject.serializer(),
                    handleError = { handler.complete(false) }
                )?.let {
                    Timber.d("JSBridge--updateKYCUI: $it")

                    // Both flags default to "1" when missing or not primitive, so {} shows both
                    // the top progress and the navigation bar.
                    var showTopProgress = (it["showTopProgress"] as? JsonPrimitive)?.contentOrNull ?: "1"
                    var showNavigationBar = (it["showNavigationBar"] as? JsonPrimitive)?.contentOrNull ?: "1"

                    var showTopProgressInt = showTopProgress.toIntOrNull()
                    var showNavigationBarInt = showNavigationBar.toIntOrNull()
                    // A value that is not an integer replies false and leaves the UI unchanged.
                    // "0" gives 0, and "yes" fails.
                    if (showTopProgressInt == null || showNavigationBarInt == null) {
                        handler.complete(false)
                        return@launch
                    }

                    // true is replied before the host applies the change.
                    handler.complete(true)
                    bridgeCallBack?.updateKycUi(showTopProgressInt, showNavigationBarInt)
                }
            }
        }
    }

    @JavascriptInterface
    fun updateOfflinePackage(params: Any?, handler: CompletionHandler<Any?>) {
        // Only the validation runs; nothing is updated and the page is never answered.
        parseBridgeParams(this, params, "updateOfflinePackage", EmptyParams.serializer())
    }

    @JavascriptInterface
    fun uploadDeviceInfo(params: Any?, handler: CompletionHandler<Any?>) {
        // Invalid params reply false. Otherwise the upload runs in GlobalScope, and the reply is
        // null once the service calls back, so the page learns only that the upload has finished.
        runCatching {
            parseBridgeParams(
                this,
                params,
                "uploadDeviceInfo",
                UploadDeviceInfoParams.serializer(),
                handleError = { handler.complete(false) }
            )?.let {
                GlobalScope.launch(Dispatchers.IO) {
                    deviceInfoService.uploadDeviceInfo(it.scene, it.operationId) {
                        handler.complete(null)
                    }
                }
            }
        }
    }
}
