/*
 * An activity type that also acts as a dialog callback and a Flutter method-call handler,
 * declaring no members of its own.
 */
package com.briretia.paylater.moudle.main.ui

import com.briretia.paylater.widget.CommonDialog
import io.flutter.plugin.common.MethodChannel

class SavingManagementFlutterActivity :BaseActivity(), CommonDialog.Callback, MethodChannel.MethodCallHandler {

}
