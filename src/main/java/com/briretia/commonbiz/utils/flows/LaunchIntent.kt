/*
 * Opens a StartIntent with the router named by its type and calls launchCallback when the launch
 * is done. Flutter routes get the intent data as JSON under "data". Native paths go through
 * ARouter with the Bundle attached. Deep links run only if the handler accepts the URI. Handled
 * deep links call back after handling finishes; every other path calls back right away. The
 * JvmName keeps Java callers using the BaseBackPointActivityKt class name.
 */
@file:JvmName("BaseBackPointActivityKt")

package com.briretia.commonbiz.utils.flows

import android.net.Uri
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.core.analytics.PageInfo
import com.briretia.core.bridge.bean.RouterType
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.deeplink.DeepLinkHandler
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import flutterroute.FlutterRouteOptions
import timber.log.Timber

fun launchIntent(
    activity: FragmentActivity,
    startIntent: StartIntent,
    deepLinkHandler: DeepLinkHandler,
    flutterPageRouter: FlutterNavigator,
    launchCallback: () -> Unit
) {
    when (startIntent.getRouterType()) {
        RouterType.Flutter -> {
            val flutterUrl = FlutterRouteOptions.Builder()
                .setPath(startIntent.getPath())
                .putExtra("data", JsonUtils.toJson(startIntent.getIntentData()))
                .build()

            flutterPageRouter.open(flutterUrl, activity)
            launchCallback()
        }

        RouterType.Native -> {
            Timber.d("navigator ${startIntent.getPath()}")
            val navigator = ARouter.getInstance().build(startIntent.getPath())
            // The Bundle is attached only when present.
            startIntent.getIntentData()?.let(navigator::with)
            navigator.navigation(activity)
            launchCallback()
        }

        RouterType.DeepLink -> {
            val uri = Uri.parse(startIntent.getPath())
            // Any result other than CAN_HANDLE skips handling but still calls back, so the caller
            // is not left waiting.
            if (deepLinkHandler.checkDeepLink(uri) == DeepLinkParseResult.CAN_HANDLE) {
                activity.lifecycleScope.launch {
                    // With no Bundle, every read gives null, and the two flags below end up false.
                    val action = startIntent.getIntentData()?.getString("action")
                    val location = startIntent.getIntentData()?.getParcelable<PageInfo>("location")
                    val extraMap =
                        startIntent.getIntentData()?.getParcelable<Parcelable>("extraMap") as? Map<String, String>
                    val immediately =
                        startIntent.getIntentData()?.getBoolean("immediately") == true
                    val needLogin = startIntent.getIntentData()?.getBoolean("needLogin") == true
                    // join makes the callback wait for handling to end; if the activity's scope is
                    // cancelled first, the callback never runs.
                    launch {
                        deepLinkHandler.handleDeepLink(
                            startIntent.getPath(),
                            action?.takeIf { it.isNotBlank() }?.let { ActionOuterClass.Action.valueOf(it) },
                            location,
                            extraMap,
                            immediately,
                            needLogin
                        )
                    }.join()
                    launchCallback()
                }
            } else {
                launchCallback()
            }
        }

        else -> {
            launchCallback()
        }
    }
}
