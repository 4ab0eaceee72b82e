/*
 * An activity type that also acts as a dialog callback and a Flutter method-call handler. Its only
 * member is the handler's answer: it offers no channel method, so every call is not implemented.
 */
package com.briretia.paylater.moudle.main.ui

import com.briretia.commonbiz.mvvm.base.BaseActivity
import com.briretia.paylater.widget.CommonDialog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SavingManagementFlutterActivity :BaseActivity(), CommonDialog.Callback, MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = result.notImplemented()
}
