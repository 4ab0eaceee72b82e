package com.briretia.commonbiz.router

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.exception.NoRouteFoundException
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback

/**
 * Opens this postcard's screen from [activity] and hands the screen's [ActivityResult] to
 * [onResult] when it closes; [callback] hears that the screen was found. An activity that cannot
 * take results this way opens it with [requestCode] instead.
 */
fun Postcard.navigateWithResult(activity: Activity, requestCode: Int, onResult: Function1<*, *>, callback: NavigationCallback?) {
    if (activity !is ComponentActivity) {
        navigation(activity, requestCode, callback)
        return
    }
    try {
        LogisticsCenter.completion(this)
    } catch (e: NoRouteFoundException) {
        callback?.onLost(this)
        return
    }
    lateinit var launcher: ActivityResultLauncher<Intent>
    launcher = activity.activityResultRegistry.register("$path#$requestCode", ActivityResultContracts.StartActivityForResult()) {
        launcher.unregister()
        @Suppress("UNCHECKED_CAST")
        (onResult as (ActivityResult) -> Any?)(it)
    }
    launcher.launch(Intent(activity, destination).putExtras(extras))
    callback?.onArrival(this)
}
