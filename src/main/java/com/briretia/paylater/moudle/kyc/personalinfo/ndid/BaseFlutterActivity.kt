package com.briretia.paylater.moudle.kyc.personalinfo.ndid

import com.briretia.commonbiz.mvvm.base.BaseActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * A screen that hosts a Flutter page: the page opens at [getInitialRoute] (the intent's "route"
 * extra, else "/", as the Flutter embedding reads it) and its channel calls come to [onMethodCall];
 * a call this screen offers no method for is answered "not implemented".
 */
abstract class BaseFlutterActivity : BaseActivity(), MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()

    open fun getInitialRoute(): String = intent?.getStringExtra("route") ?: "/"
}
