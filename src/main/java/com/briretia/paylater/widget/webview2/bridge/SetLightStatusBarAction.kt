/*
 * Applies the params value as the status bar light setting through the bridge callback, skipped
 * when no callback exists.
 */
package com.briretia.paylater.widget.webview2.bridge

internal fun setLightStatusBar(atomeJSBridge: AtomeJSBridge, params: LightStatusBarParams) {
    atomeJSBridge.bridgeCallBack
        ?.setLightStatusBar(params)
}
